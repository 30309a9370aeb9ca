package com.syvezo.common.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.iflytek.ui.RecognizerDialog;
import com.syvezo.common.CommonTests;
import com.syvezo.common.R;
import com.syvezo.common.utils.CityManager;

import java.util.Calendar;

import kankan.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CommonViewsTest {

	private Activity activity;
	private final Object[] picked = new Object[2];

	@Before
	public void setUp() {
		CommonTests.reset();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static void turn(View content, int wheelId, int index) {
		((WheelView) content.findViewById(wheelId)).setCurrentItem(index);
	}

	@Test
	public void citySelectDialogGivesProvinceAndCity() {
		CitySelectDialog dialog = new CitySelectDialog(activity);
		dialog.setOnCitySelectedListener(new CitySelectDialog.OnCitySelectedListener() {
			@Override
			public void onCitySelected(String province, String city) {
				picked[0] = province;
				picked[1] = city;
			}
		});
		View content = dialog.getContentView();
		turn(content, R.id.province, CityManager.getInstance().getAllProvinces().indexOf("湖北省"));
		turn(content, R.id.city, 1);
		content.findViewById(R.id.confirm_btn).performClick();

		assertArrayEquals(new Object[] { "湖北省", "宜昌市" }, picked);
	}

	@Test
	public void datePickDialogGivesPickedDay() {
		DatePickDialog dialog = new DatePickDialog(activity);
		dialog.setOnConfirmListener(new DatePickDialog.OnConfirmListener() {
			@Override
			public void OnConfirm(DatePickDialog dlg) {
				picked[0] = dlg.getDatePickerItem();
			}
		});
		turn(dialog.getContentView(), R.id.day, 3);
		dialog.getContentView().findViewById(R.id.confirm_btn).performClick();

		Calendar expected = Calendar.getInstance();
		expected.add(Calendar.DATE, 3);
		assertEquals(expected.get(Calendar.DAY_OF_YEAR), ((Calendar) picked[0]).get(Calendar.DAY_OF_YEAR));
	}

	@Test
	public void wheelSettingDialogGivesPickedIndexAndTag() {
		WheelSettingDialog dialog = new WheelSettingDialog(activity);
		dialog.setWheelItems(new CharSequence[] { "10秒", "15秒", "20秒" });
		dialog.setTag("refresh");
		dialog.setOnConfirmListener(new WheelSettingDialog.OnConfirmListener() {
			@Override
			public void OnConfirm(WheelSettingDialog dlg, int index) {
				picked[0] = dlg.getTag();
				picked[1] = index;
			}
		});
		turn(dialog.getContentView(), R.id.wheel, 2);
		dialog.getContentView().findViewById(R.id.confirm_btn).performClick();

		assertArrayEquals(new Object[] { "refresh", 2 }, picked);
	}

	@Test
	public void voiceInputButtonOpensRecogniser() {
		new VoiceInputButton(activity).performClick();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof RecognizerDialog);
		assertTrue(dialog.isShowing());
	}
}

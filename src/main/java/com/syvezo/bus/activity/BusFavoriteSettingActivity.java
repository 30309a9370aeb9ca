/*
 * Lets the user save a favorite for the bus line currently selected in the BusManager singleton,
 * with a name and a get-on and get-off station. Both stations are indexes into the line's station
 * list, defaulting to the first two entries of the manager's soi list, or else to the first and
 * last station. One wheel dialog serves both pickers: showGetOnOffSettingDialog tags it with the
 * field being edited and OnConfirm reads that tag back. attemptCreateBusFavorite checks the name
 * and the station order before it starts the asynchronous create behind a progress dialog.
 */
package com.syvezo.bus.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.syvezo.bus.R;
import com.syvezo.bus.model.BusLine;
import com.syvezo.bus.model.BusStation;
import com.syvezo.bus.utils.BusManager;
import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.Utils;
import com.syvezo.common.views.WheelSettingDialog;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class BusFavoriteSettingActivity extends Activity implements
		WheelSettingDialog.OnConfirmListener {

	private static final int CODE_GET_ON_STATION = 1;
	private static final int CODE_GET_OFF_STATION = 2;

	private BusManager mBusMan;
	private BusLine mBusLine;
	private List<BusStation> mBusLineStations;

	private TextView mFavoriteNameView;

	private int mGetOnStation;
	private TextView mGetOnStationView;
	private int mGetOffStation;
	private TextView mGetOffStationView;

	private ProgressDialog mProgressDialog;

	private WheelSettingDialog mWheelDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_bus_favorite_setting);

		mBusMan = BusManager.getInstance();
		mBusLine = mBusMan.getSelectedLine();
		mBusLineStations = mBusLine.getStations();
		// A single soi entry sets only the get-on index, and the get-off index falls back to the
		// last station; with an empty list the whole line is chosen, such as 0 to 11 for twelve
		// stations.
		List<Integer> soiList = mBusMan.getSoiList();
		if (soiList.size() > 0)
			mGetOnStation = soiList.get(0);
		else
			mGetOnStation = 0;
		if (soiList.size() > 1)
			mGetOffStation = soiList.get(1);
		else
			mGetOffStation = mBusLineStations.size() - 1;

		// The name field starts as the line name, so the user can save without typing, provided
		// that name passes isFavoriteNameValid.
		mFavoriteNameView = (TextView) findViewById(R.id.bus_favorite_name);
		mFavoriteNameView.setText(mBusLine.getLineName());

		TextView tvLineName = (TextView) findViewById(R.id.bus_line_name);
		tvLineName.setText(mBusLine.getLineName());

		TextView tvLineInfo = (TextView) findViewById(R.id.bus_line_info);
		tvLineInfo.setText(mBusLine.getStartStationName() + "-"
				+ mBusLine.getEndStationName());

		mGetOnStationView = (TextView) findViewById(R.id.get_on_station);
		mGetOnStationView.setText(mBusLineStations.get(mGetOnStation)
				.getStationName());
		mGetOffStationView = (TextView) findViewById(R.id.get_off_station);
		mGetOffStationView.setText(mBusLineStations.get(mGetOffStation)
				.getStationName());
		mWheelDialog = new WheelSettingDialog(this);
		// The wheel rows come from the same station list, so a picked row position can be used
		// directly as a station index in OnConfirm.
		ArrayWheelAdapter<BusStation> adapter = new ArrayWheelAdapter<BusStation>(
				this,mBusLine.getStations().toArray(new BusStation[0]));
		mWheelDialog.setWheelAdapter(adapter);
		mWheelDialog.setOnConfirmListener(this);
	}

	public void attemptCreateBusFavorite(View v) {
		// Reset errors.
		mFavoriteNameView.setError(null);

		String favoriteName = mFavoriteNameView.getText().toString();
		if (TextUtils.isEmpty(favoriteName)) {
			mFavoriteNameView.setError(getString(R.string.error_field_required));
			mFavoriteNameView.requestFocus();
		} else if (!isFavoriteNameValid(favoriteName)) {
			mFavoriteNameView.setError(getString(R.string.error_bus_favorite_name));
			mFavoriteNameView.requestFocus();
		} else if (mGetOnStation >= mGetOffStation) {
			Utils.showShort(R.string.toast_bus_on_off_error);
		} else {
			// The dialog is not cancelable, and both callbacks dismiss it, so the screen stays
			// blocked until the create call answers.
			mProgressDialog = ProgressDialog.show(this, null,
					getString(R.string.bus_progress_favorite_creating), false,
					false);
			mBusMan.createBusFavorite(favoriteName, mBusLine, mGetOnStation,
					mGetOffStation, new AsyncCallbackHandler() {

						@Override
						public void onSuccess(int requestCode, Object data) {
							mProgressDialog.dismiss();
							Utils.showShort(R.string.toast_bus_favorite_create);
						}

						@Override
						public void onFailure(int code, String message) {
							Utils.showShort(message);
							mProgressDialog.dismiss();
						}

					});
		}
	}

	private boolean isFavoriteNameValid(String name) {
		if (name == null)
			return false;

		// Used with matches(), this requires the whole name to be 1 to 18 characters of ASCII
		// letters, digits, underscore, parentheses or hyphen; "Line-5(home)" passes, while a
		// 19-character name or one with a space fails.
		Pattern p = Pattern.compile("[\\w()\\-]{1,18}$");
		Matcher m = p.matcher(name);
		return m.matches();
	}

	public void back(View v) {
		onBackPressed();
	}

	@Override
	public void OnConfirm(WheelSettingDialog dialog, int which) {
		// The tag is set only in showGetOnOffSettingDialog, so a confirm is expected only after
		// the dialog was opened there; an unknown code changes nothing.
		int code = (Integer) mWheelDialog.getTag();
		switch (code) {
		case CODE_GET_ON_STATION:
			mGetOnStation = which;
			mGetOnStationView.setText(mBusLineStations.get(mGetOnStation)
					.getStationName());
			break;
		case CODE_GET_OFF_STATION:
			mGetOffStation = which;
			mGetOffStationView.setText(mBusLineStations.get(mGetOffStation)
					.getStationName());
			break;
		}
	}

	public void showGetOnOffSettingDialog(View v) {
		int viewId = v.getId();

		// The wheel is moved to the field's current index before showing, so confirming without
		// scrolling keeps the old value.
		if (viewId == R.id.get_on_station) {
			mWheelDialog.setTag(CODE_GET_ON_STATION);
			mWheelDialog.setWheelCurrentItem(mGetOnStation);
		} else if (viewId == R.id.get_off_station) {
			mWheelDialog.setTag(CODE_GET_OFF_STATION);
			mWheelDialog.setWheelCurrentItem(mGetOffStation);
		}
		if (!mWheelDialog.isShowing())
			mWheelDialog.showAtLocation(v, Gravity.BOTTOM
					| Gravity.CENTER_HORIZONTAL, 0, 0);
	}
}

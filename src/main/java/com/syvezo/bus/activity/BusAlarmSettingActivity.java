/*
 * Edits the bus ride reminder settings held by the BusTrackAlarm singleton: onCreate copies every
 * stored value into the views, and onBackPressed writes them all back, so nothing is saved until
 * back is pressed. The on/off radio group and the three trigger checkboxes drive each other:
 * checking a box clears the other boxes and switches the alarm on, clearing the last box switches
 * it off, and switching off clears every box. The three numeric fields keep their current value as
 * an Integer in the view tag, which the shared WheelSettingDialog replaces through OnConfirm. The
 * refresh-rate boxes act as a single-choice group.
 */
package com.syvezo.bus.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.syvezo.bus.R;
import com.syvezo.bus.utils.BusTrackAlarm;
import com.syvezo.common.views.WheelSettingDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 乘车提醒设置
 */
public class BusAlarmSettingActivity extends Activity implements
		WheelSettingDialog.OnConfirmListener {
	private BusTrackAlarm mBusAlarm;

	private RadioGroup mAlarmSwitch;
	private RadioButton mAlarmOnBtn;
	private RadioButton mAlarmOffBtn;

	private List<CheckBox> mCheckGroup;
	/**
	 * Remembers the trigger box checked most recently, so switching the alarm back on restores
	 * that choice.
	 */
	private CheckBox mLastCheckedView;

	private TextView mNotifyStationView;
	private BusNotifyWheelAdapter mNotifyStationAdapter;

	private TextView mNotifyDistanceView;
	private BusNotifyWheelAdapter mNotifyDistanceAdapter;

	private TextView mNotifyTimeView;
	private BusNotifyWheelAdapter mNotifyTimeAdapter;

	private WheelSettingDialog mWheelDialog;

	private RadioGroup mVoiceSwitch;
	private RadioGroup mVibrateSwitch;
	
	private List<CheckBox> mRateGroup;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bus_alarm_setting);

		mBusAlarm = BusTrackAlarm.getInstance();

		mAlarmSwitch = (RadioGroup) findViewById(R.id.bus_alarm_switch);
		mAlarmOnBtn = (RadioButton) findViewById(R.id.alarm_on_btn);
		mAlarmOffBtn = (RadioButton) findViewById(R.id.alarm_off_btn);
		// A type of 0 or less means off; 1 to 3 select index 0 to 2 of the ids array below, e.g.
		// type 2 checks the by-time box.
		int type = mBusAlarm.getNotifyType();
		if (type <= 0) {
			mAlarmSwitch.check(R.id.alarm_off_btn);
		}
		// Attached after the initial check so that check does not fire it; mCheckGroup is not
		// built yet at that point.
		mAlarmSwitch
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (checkedId == R.id.alarm_off_btn) {
							// Each uncheck re-enters the box listener; once no box is left it
							// clicks the off button, which is already checked, so the group fires
							// nothing more.
							for (CheckBox box : mCheckGroup) {
								box.setChecked(false);
							}
						} else if (checkedId == R.id.alarm_on_btn) {
							if (mLastCheckedView == null) {
								// With no remembered choice, index 2, the by-station box, is used.
								mCheckGroup.get(2).setChecked(true);
							} else {
								mLastCheckedView.setChecked(true);
							}
						}
					}
				});

		CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Unchecking the other boxes re-enters this listener with isChecked false, but the
				// box just checked is still checked, so anyChecked is true and the alarm is not
				// switched off.
				if (isChecked) {
					for (CheckBox cb : mCheckGroup) {
						if (cb.getId() != buttonView.getId()) {
							cb.setChecked(false);
						} else {
							mLastCheckedView = cb;
						}
					}
					// If the on button is already checked this click changes nothing; otherwise
					// the group listener re-checks mLastCheckedView, which is already checked.
					mAlarmOnBtn.performClick();
				} else {
					boolean anyChecked = false;
					for (int i=0; i < mCheckGroup.size(); i++) {
						if (mCheckGroup.get(i).isChecked()) {
							anyChecked = true;
							break;
						}
					}
					if (!anyChecked) {
						mAlarmOffBtn.performClick();
					}
				}
			}
		};
		mCheckGroup = new ArrayList<CheckBox>();
		int[] ids = { R.id.alarm_by_distance, R.id.alarm_by_time,
				R.id.alarm_by_station };
		for (int i = 0; i < ids.length; i++) {
			CheckBox cb = (CheckBox) findViewById(ids[i]);
			cb.setOnCheckedChangeListener(onCheckedChangeListener);
			// The listener is already attached, so this setChecked also clears earlier boxes and
			// clicks the on button.
			if (i == type - 1) {
				cb.setChecked(true);
				mLastCheckedView = cb;
			}
			mCheckGroup.add(cb);
		}

		mNotifyStationView = (TextView) findViewById(R.id.notify_station);
		// The tag carries the current Integer value; it is read back by cast in onBackPressed and
		// showNotifySettingDialog.
		Integer station = mBusAlarm.getNotifyStation();
		mNotifyStationView.setTag(station);
		mNotifyStationView.setText(String.format(
				getString(R.string.bus_notify_station), station));

		mNotifyDistanceView = (TextView) findViewById(R.id.notify_distance);
		Integer distance = mBusAlarm.getNotifyDistance();
		mNotifyDistanceView.setTag(distance);
		mNotifyDistanceView.setText(String.format(
				getString(R.string.bus_notify_distance), distance));

		mNotifyTimeView = (TextView) findViewById(R.id.notify_time);
		Integer time = mBusAlarm.getNotifyTime();
		mNotifyTimeView.setTag(time);
		mNotifyTimeView.setText(String.format(
				getString(R.string.bus_notify_time), time));

		// Each adapter carries its notify type so OnConfirm can tell which field the dialog was
		// editing.
		mNotifyStationAdapter = new BusNotifyWheelAdapter(this, BusTrackAlarm.BY_STATION);
		mNotifyDistanceAdapter = new BusNotifyWheelAdapter(this, BusTrackAlarm.BY_DISTANCE);
		mNotifyTimeAdapter = new BusNotifyWheelAdapter(this, BusTrackAlarm.BY_TIME);

		// One dialog serves all three fields; showNotifySettingDialog swaps in the matching
		// adapter before showing it.
		mWheelDialog = new WheelSettingDialog(this);
		mWheelDialog.setOnConfirmListener(this);

		mVoiceSwitch = (RadioGroup) findViewById(R.id.voice_play_switch);
		boolean voicePlay = mBusAlarm.isVoicePlay();
		// As with the alarm switch, only the off state is set here; the on state comes from the
		// layout.
		if (!voicePlay) {
			mVoiceSwitch.check(R.id.voice_off_btn);
		}

		mVibrateSwitch = (RadioGroup) findViewById(R.id.vibrate_switch);
		boolean vibrate = mBusAlarm.isVibrate();
		if (!vibrate) {
			mVibrateSwitch.check(R.id.vibrate_off_btn);
		}
		
		// The user may uncheck the only checked box, leaving none checked; onBackPressed then
		// keeps the stored rate.
		CompoundButton.OnCheckedChangeListener onRateChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					for (CheckBox cb : mRateGroup) {
						if (cb.getId() != buttonView.getId()) {
							cb.setChecked(false);
						}
					}
				}
			}
		};
		// The rate is stored as an index into rateIds: 0 high, 1 median, 2 low. A value outside 0
		// to 2 leaves every box unchecked.
		int rate = mBusAlarm.getRefreshRate();
		mRateGroup = new ArrayList<CheckBox>();
		int[] rateIds = { R.id.bus_freq_high, R.id.bus_freq_median, R.id.bus_freq_low };
		for (int i = 0; i < rateIds.length; i++) {
			CheckBox cb = (CheckBox) findViewById(rateIds[i]);
			cb.setOnCheckedChangeListener(onRateChangeListener);
			if (i == rate) {
				cb.setChecked(true);
			}
			mRateGroup.add(cb);
		}
	}

	public void back(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// Settings are written only on this path, so leaving the screen any other way discards the
		// edits. If the alarm is on but no box is checked, the stored type is left unchanged.
		if (!mAlarmOffBtn.isChecked()) {
			for (int i = 0; i < mCheckGroup.size(); i++) {
				if (mCheckGroup.get(i).isChecked()) {
					// The index is converted back to a 1-based type, so the order of the ids array
					// must match BusTrackAlarm's constants.
					mBusAlarm.setNotifyType(i + 1);
					break;
				}
			}
		} else {
			mBusAlarm.setNotifyType(BusTrackAlarm.NO_NOTIFY);
		}

		// The casts hold because the tags are only ever set to Integer values, from the getters or
		// from getItemValue.
		mBusAlarm.setNotifyStation((Integer) mNotifyStationView.getTag());
		mBusAlarm.setNotifyDistance((Integer) mNotifyDistanceView.getTag());
		mBusAlarm.setNotifyTime((Integer) mNotifyTimeView.getTag());

		
		if (mVoiceSwitch.getCheckedRadioButtonId() == R.id.voice_on_btn) {
			mBusAlarm.setVoicePlay(true);
		} else {
			mBusAlarm.setVoicePlay(false);
		}
		if (mVibrateSwitch.getCheckedRadioButtonId() == R.id.vibrate_on_btn) {
			mBusAlarm.setVibrate(true);
		} else {
			mBusAlarm.setVibrate(false);
		}

		for (int i=0; i < mRateGroup.size(); i++) {
			if (mRateGroup.get(i).isChecked()) {
				mBusAlarm.setRefreshRate(i);
				break;
			}
		}
		
		super.onBackPressed();
	}

	@Override
	public void OnConfirm(WheelSettingDialog dialog, int which) {
		// This is whichever adapter showNotifySettingDialog set most recently, which identifies
		// the field being edited.
		BusNotifyWheelAdapter adapter = (BusNotifyWheelAdapter) dialog
				.getWheelAdapter();
		// which is the chosen wheel position, mapped by the adapter to the stored value and its
		// display text.
		Integer value = adapter.getItemValue(which);
		CharSequence text = adapter.getItemText(which);
		// 1: distance, 2: time, 3: station
		switch (adapter.getNotifyType()) {
		// There is no default branch, so an unknown type changes nothing.
		case BusTrackAlarm.BY_STATION:
			mNotifyStationView.setTag(value);
			mNotifyStationView.setText(text);
			break;
		case BusTrackAlarm.BY_DISTANCE:
			mNotifyDistanceView.setTag(value);
			mNotifyDistanceView.setText(text);
			break;
		case BusTrackAlarm.BY_TIME:
			mNotifyTimeView.setTag(value);
			mNotifyTimeView.setText(text);
			break;
		}
	}

	/**
	 * getItemPosition finds the current value's wheel position so the wheel opens on it. For any
	 * other view the index stays 0 and the dialog keeps its previous adapter.
	 */
	public void showNotifySettingDialog(View v) {
		int viewId = v.getId();
		int index = 0;
		if (viewId == R.id.notify_station) {
			index = mNotifyStationAdapter
					.getItemPosition((Integer) mNotifyStationView.getTag());
			mWheelDialog.setWheelAdapter(mNotifyStationAdapter);
			mWheelDialog.setWheelCurrentItem(index);
		} else if (viewId == R.id.notify_distance) {
			index = mNotifyDistanceAdapter.getItemPosition((Integer) mNotifyDistanceView.getTag());
			mWheelDialog.setWheelAdapter(mNotifyDistanceAdapter);
			mWheelDialog.setWheelCurrentItem(index);
		} else if (viewId == R.id.notify_time) {
			index = mNotifyTimeAdapter.getItemPosition((Integer) mNotifyTimeView.getTag());
			mWheelDialog.setWheelAdapter(mNotifyTimeAdapter);
			mWheelDialog.setWheelCurrentItem(index);
		}
		showWheelDialog(v);
	}

	public void showWheelDialog(View view) {
		// The guard stops the popup from being shown twice when a field is tapped again.
		if (!mWheelDialog.isShowing()) {
			mWheelDialog.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
	}
}

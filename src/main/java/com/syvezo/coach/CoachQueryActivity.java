/*
 * Lets the user choose a departure station, a destination station and a travel date, then opens
 * the ticket list for that choice. The departure station comes from a bottom popup wheel, and the
 * destination comes back as the result of a separate search screen. The date starts as the current
 * moment and is replaced by the date picker's calendar. The search button passes both stations and
 * the calendar to CoachTicketActivity as extras, but only after both stations are set.
 */
package com.syvezo.coach;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.syvezo.coach.CoachStartStationDialog.OnCoachStationSelectedListener;
import com.syvezo.common.utils.Utils;
import com.syvezo.common.views.DatePickDialog;
import com.syvezo.common.views.DatePickDialog.OnConfirmListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CoachQueryActivity extends Activity implements OnClickListener {

	/**
	 * Request codes for startActivityForResult; onActivityResult uses them to decide which station
	 * field the returned station fills.
	 */
	public static final int CODE_STATION_START = 0;
	public static final int CODE_STATION_END = 1;
	
	private Button mOrgPlaceView;
	private Button mDestPlaceView;

	private View mDepartTimeView;
	/**
	 * Stays null until a station is chosen, and the search button checks for that null before it
	 * builds the intent.
	 */
	private CoachStation mOrgPlace;

	private CoachStation mDestPlace;

	private CoachStartStationDialog mStartStationDialog;

	private DatePickDialog mDatePickDialog;

	/**
	 * Departure date and time; it starts as now, is replaced on picker confirm, and is sent as the
	 * "start_time" extra.
	 */
	private Calendar mCalendar;

	/**
	 * Formats the date as year-month-day followed by the abbreviated weekday name in the default
	 * locale.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd EEE");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coach_query);

		mOrgPlaceView = (Button) findViewById(R.id.coach_org_place);
		mOrgPlaceView.setOnClickListener(this);
		mDestPlaceView = (Button) findViewById(R.id.coach_dest_place);
		mDestPlaceView.setOnClickListener(this);
		
		mDepartTimeView = findViewById(R.id.coach_depart_date);
		mDepartTimeView.setOnClickListener(this);

		mCalendar = Calendar.getInstance();
		// Declared final so the picker's confirm listener below can update the label later.
		final TextView tvDay = (TextView) findViewById(R.id.day);
		tvDay.setText(R.string.today);
		final TextView tvDate = (TextView) findViewById(R.id.date);
		tvDate.setText(mDateFormat.format(mCalendar.getTime()));
		
		Button btnSwitch = (Button) findViewById(R.id.coach_switch_btn);
		btnSwitch.setOnClickListener(this);
		Button btnSearch = (Button) findViewById(R.id.coach_search_btn);
		btnSearch.setOnClickListener(this);
		
		mStartStationDialog = new CoachStartStationDialog(this);
		mStartStationDialog.setOnStationSelectedListener(new OnCoachStationSelectedListener() {
			@Override
			public void onCoachStationSelected(CoachStation station) {
				mOrgPlace = station;
				mOrgPlaceView.setText(mOrgPlace.getStationName());
			}
		});

		mDatePickDialog = new DatePickDialog(this);
		mDatePickDialog.setOnConfirmListener(new OnConfirmListener() {
			@Override
			public void OnConfirm(DatePickDialog dialog) {
				// The picker's calendar replaces mCalendar. Only today and tomorrow get their own
				// label; every other day shows "other".
				mCalendar = mDatePickDialog.getDatePickerItem();
				if (Utils.isToday(mCalendar)) {
					tvDay.setText(R.string.today);
				} else if (Utils.isTomorrow(mCalendar)) {
					tvDay.setText(R.string.tomorrow);
				} else {
					tvDay.setText(R.string.other);
				}
				tvDate.setText(mDateFormat.format(mCalendar.getTime()));
			}
		});
	}

	@Override
	public void onClick(View v) {
		// The station buttons and the date view are matched by reference to the stored views, and
		// the two other buttons are matched by id.
		if (v.equals(mOrgPlaceView)) {
			showCoachStartStationDialog(v);
		} else if (v.equals(mDestPlaceView)) {
			// The "end" tag makes the search screen show the destination hint, and the station it
			// picks comes back through onActivityResult.
			Intent in = new Intent(this, CoachStationInputActivity.class);
			in.putExtra("tag", "end");
			startActivityForResult(in, CODE_STATION_END);
		} else if (v.equals(mDepartTimeView)) {
			showDatePickDialog(v);
		} else if (v.getId() == R.id.coach_search_btn) {
			// The origin is checked before the destination, so when both are missing only the
			// origin toast shows.
			if(mOrgPlace == null) {
				Utils.showShort(R.string.toast_coach_start_empty);
			} else if (mDestPlace == null) {
				Utils.showShort(R.string.toast_coach_end_empty);
			} else {
				Intent intent = new Intent(this, CoachTicketActivity.class);
				intent.putExtra("org", mOrgPlace);
				intent.putExtra("dest", mDestPlace);
				// Calendar is Serializable, so it can travel as an extra; CoachTicketActivity
				// reads it back under the same key.
				intent.putExtra("start_time", mCalendar);
				startActivity(intent);
			}
		} else if (v.getId() == R.id.coach_switch_btn) {
			// Swaps the two stations; a side left empty has its button text cleared.
			CoachStation station = mOrgPlace;
			mOrgPlace = mDestPlace;
			mDestPlace = station;
			mOrgPlaceView.setText(mOrgPlace != null ? mOrgPlace.getStationName() : null);
			mDestPlaceView.setText(mDestPlace != null ? mDestPlace.getStationName() : null);
		}
	}

	public void showCoachStartStationDialog(View view) {
		// The isShowing check keeps a second tap from showing the popup again while it is already
		// open.
		if (!mStartStationDialog.isShowing()) {
			mStartStationDialog.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
	}

	public void showDatePickDialog(View view) {
		if (!mDatePickDialog.isShowing()) {
			mDatePickDialog.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
	}

	public void back(View view) {
		onBackPressed();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled or backed-out search returns here without a station, so the method leaves
		// before it reads data.
		if (resultCode != RESULT_OK) {
			return;
		}

		switch(requestCode) {
		case CODE_STATION_START:
			// The "station" key has to match the key CoachStationInputActivity.onItemClick writes.
			mOrgPlace = (CoachStation) data.getSerializableExtra("station");
			mOrgPlaceView.setText(mOrgPlace.getStationName());
			break;
		case CODE_STATION_END:
			mDestPlace = (CoachStation) data.getSerializableExtra("station");
			mDestPlaceView.setText(mDestPlace.getStationName());
			break;
		}
	}
}

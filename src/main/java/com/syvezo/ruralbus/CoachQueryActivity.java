/*
 * Collects an origin station, a destination station and a departure date, then opens the ticket
 * list with them. The origin starts as a fixed station and can be replaced by the popup station
 * wheel or by a returned search result. The destination only arrives through onActivityResult
 * after the station search screen finishes. The date comes from a popup picker that rewrites both
 * the day label and the formatted date. The switch button swaps the two station fields, and search
 * passes both stations and the Calendar on as extras only after checking that neither station is
 * null.
 */
package com.syvezo.ruralbus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syvezo.common.utils.Utils;
import com.syvezo.common.views.DatePickDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CoachQueryActivity extends Activity implements View.OnClickListener {

	/**
	 * Request codes handed to startActivityForResult. onActivityResult switches on them to decide
	 * which station field the returned "station" extra fills; only CODE_STATION_END is sent from
	 * this class.
	 */
	public static final int CODE_STATION_START = 0;
	public static final int CODE_STATION_END = 1;

	private CoachStation mOrgPlace;
	private CoachStation mDestPlace;

	private Calendar mCalendar;
	/**
	 * The EEE part appends the short weekday name in the default locale after the dashed date.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd EEE");

	private Button mOrgPlaceView;
	private Button mDestPlaceView;
	private View mDepartTimeView;

	private CoachStartStationDialog mStartStationDialog;
	private DatePickDialog mDatePickDialog;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ruralbus_query);

		// The origin is preset while mDestPlace starts null, so a search before picking a
		// destination shows the end-empty toast.
		mOrgPlace = new CoachStation("73202", "湘潭西");
		mOrgPlaceView = (Button) findViewById(R.id.coach_org_place);
		mOrgPlaceView.setText(mOrgPlace.getStationName());

		mDestPlaceView = (Button) findViewById(R.id.coach_dest_place);
		mDestPlaceView.setOnClickListener(this);

		mDepartTimeView = findViewById(R.id.coach_depart_date);
		mDepartTimeView.setOnClickListener(this);
		// Starts at the current moment; without a pick from the date dialog, search passes this
		// instant on as the departure time.
		mCalendar = Calendar.getInstance();

		final TextView tvDay = (TextView) findViewById(R.id.day);
		tvDay.setText(R.string.today);

		final TextView tvDate = (TextView) findViewById(R.id.date);
		tvDate.setText(mDateFormat.format(mCalendar.getTime()));

		Button btnSwitch = (Button) findViewById(R.id.coach_switch_btn);
		btnSwitch.setOnClickListener(this);

		Button btnSearch = (Button) findViewById(R.id.coach_search_btn);
		btnSearch.setOnClickListener(this);

		mStartStationDialog = new CoachStartStationDialog(this);
		mStartStationDialog.setOnStationSelectedListener(new CoachStartStationDialog.OnCoachStationSelectedListener() {

			@Override
			public void onCoachStationSelected(CoachStation station) {
				mOrgPlace = station;
				mOrgPlaceView.setText(mOrgPlace.getStationName());
			}
		});

		mDatePickDialog = new DatePickDialog(this);
		mDatePickDialog.setOnConfirmListener(new DatePickDialog.OnConfirmListener() {

			@Override
			public void OnConfirm(DatePickDialog dialog) {
				// Replaces mCalendar with the picker's Calendar instead of editing it. The label
				// checks today first, then tomorrow, and falls back to the other text.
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
		// Fields held in members are matched by view identity; the two local buttons are matched
		// by id.
		if (v.equals(mOrgPlaceView)) {
			// clicks on the origin place are ignored
		} else if (v.equals(mDestPlaceView)) {
			Intent in = new Intent(this, CoachStationInputActivity.class);
			// The input screen compares this tag ignoring case and shows the destination hint for
			// "end".
			in.putExtra("tag", "end");
			startActivityForResult(in, CODE_STATION_END);
		} else if (v.equals(mDepartTimeView)) {
			showDatePickDialog(v);
		} else if (v.getId() == R.id.coach_search_btn) {
			// The origin is checked first, so with both stations missing only the start toast
			// appears.
			if (mOrgPlace == null) {
				Utils.showShort(R.string.toast_coach_start_empty);
			} else if (mDestPlace == null) {
				Utils.showShort(R.string.toast_coach_end_empty);
			} else {
				Intent intent = new Intent(this, CoachTicketActivity.class);
				intent.putExtra("org", mOrgPlace);
				intent.putExtra("dest", mDestPlace);
				// Calendar is Serializable, so it travels as an extra and the ticket screen reads
				// it back with getSerializableExtra.
				intent.putExtra("start_time", mCalendar);
				startActivity(intent);
			}
		} else if (v.getId() == R.id.coach_switch_btn) {
			// Swaps the two stations; a side left empty has its button text cleared.
			CoachStation station = mOrgPlace;
			mOrgPlace = mDestPlace;
			mDestPlace = station;
			// A side left null gets null text, which the button shows as empty.
			mOrgPlaceView.setText(mOrgPlace != null ? mOrgPlace.getStationName() : null);
			mDestPlaceView.setText(mDestPlace != null ? mDestPlace.getStationName() : null);
		}
	}

	public void showCoachStartStationDialog(View view) {
		// The isShowing guard stops a second tap from showing the popup again while it is already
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
		// Cancelled results leave both stations unchanged, and data is read only after RESULT_OK.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CODE_STATION_START:
				mOrgPlace = (CoachStation) data.getSerializableExtra("station");
				mOrgPlaceView.setText(mOrgPlace.getStationName());
				break;
			case CODE_STATION_END:
				mDestPlace = (CoachStation) data.getSerializableExtra("station");
				mDestPlaceView.setText(mDestPlace.getStationName());
				break;
			default:
				break;
			}
		}
	}
}

/*
 * Collects a flight search: departure and arrival cities picked in FlightCityInputActivity and a
 * departure date picked in a DatePickDialog, then opens FlightTicketActivity with them. onClick
 * routes each tap by comparing the view with the stored widgets or by its id. Picked cities come
 * back through onActivityResult, keyed by the request code that was sent, and are kept in
 * mOrgPlace and mDestPlace. mCalendar starts as the current time and is replaced each time the
 * dialog is confirmed.
 */
package com.syvezo.flight;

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

public class FlightActivity extends Activity implements View.OnClickListener {

	/**
	 * Request codes given to startActivityForResult; onActivityResult uses them to decide whether
	 * a returned city fills the origin or the destination.
	 */
	public static final int CODE_FLIGHT_START = 0, CODE_FLIGHT_END = 1;

	/**
	 * Null until a pick returns; the search button stops with a toast while either city is null.
	 */
	private FlightCity mOrgPlace;
	private FlightCity mDestPlace;

	private Button mOrgPlaceView;
	private Button mDestPlaceView;

	private View mDepartTimeView;

	private DatePickDialog mDatePickDialog;
	private Calendar mCalendar;

	/**
	 * Date line format: year-month-day followed by the weekday name in the default locale.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd EEE");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flight);

		mOrgPlaceView = (Button) findViewById(R.id.flight_org_place);
		mOrgPlaceView.setOnClickListener(this);

		mDestPlaceView = (Button) findViewById(R.id.flight_dest_place);
		mDestPlaceView.setOnClickListener(this);

		mDepartTimeView = findViewById(R.id.flight_depart_date);
		mDepartTimeView.setOnClickListener(this);

		mCalendar = Calendar.getInstance();
		final TextView tvDay = (TextView) findViewById(R.id.day);
		tvDay.setText(R.string.today);
		final TextView tvDate = (TextView) findViewById(R.id.date);
		tvDate.setText(mDateFormat.format(mCalendar.getTime()));

		final Button btnSwitch = (Button) findViewById(R.id.flight_switch_btn);
		btnSwitch.setOnClickListener(this);

		Button btnSearch = (Button) findViewById(R.id.flight_search_btn);
		btnSearch.setOnClickListener(this);

		mDatePickDialog = new DatePickDialog(this);
		mDatePickDialog.setOnConfirmListener(new DatePickDialog.OnConfirmListener() {
			@Override
			public void OnConfirm(DatePickDialog dialog) {
				// The picker's Calendar replaces mCalendar, so a search sends the date last
				// confirmed; the day label is chosen by checking today first, then tomorrow, else
				// other.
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
		if (v.equals(mOrgPlaceView)) {
			Intent in = new Intent(this, FlightCityInputActivity.class);
			// The tag extra only selects the input hint on the next screen; the request code is
			// what routes the result back.
			in.putExtra("tag", "start");
			startActivityForResult(in, CODE_FLIGHT_START);
		} else if (v.equals(mDestPlaceView)) {
			Intent in = new Intent(this, FlightCityInputActivity.class);
			in.putExtra("tag", "end");
			startActivityForResult(in, CODE_FLIGHT_END);
		} else if (v.equals(mDepartTimeView)) {
			showDatePickDialog(v);
		} else if (v.getId() == R.id.flight_search_btn) {
			// Both cities are required. The date always has a value because mCalendar is set in
			// onCreate.
			if (mOrgPlace == null) {
				Utils.showShort(R.string.toast_flight_start_empty);
			} else if (mDestPlace == null) {
				Utils.showShort(R.string.toast_flight_end_empty);
			} else {
				Intent intent = new Intent(this, FlightTicketActivity.class);
				intent.putExtra("org", mOrgPlace);
				intent.putExtra("dest", mDestPlace);
				intent.putExtra("depart_time", mCalendar);
				startActivity(intent);
			}
		} else if (v.getId() == R.id.flight_switch_btn) {
			// Swap through a temporary, then refresh both labels; a null side clears its button so
			// an unset city stays blank after the swap.
			FlightCity station = mOrgPlace;
            mOrgPlace = mDestPlace;
            mDestPlace = station;

            if (mOrgPlace != null) {
                mOrgPlaceView.setText(mOrgPlace.getName());
            } else {
                mOrgPlaceView.setText(null);
            }
            if (mDestPlace != null) {
                mDestPlaceView.setText(mDestPlace.getName());
            } else {
                mDestPlaceView.setText(null);
            }
		}
	}

	public void showDatePickDialog(View view) {
		// A tap while the dialog is open does not show it a second time.
		if (!mDatePickDialog.isShowing())
			mDatePickDialog.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	public void back(View view) {
		onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick leaves the previous city in place; on RESULT_OK the Intent holds the
		// chosen FlightCity under the key city, as put there by
		// FlightCityInputActivity.onItemClick.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CODE_FLIGHT_START:
				mOrgPlace = (FlightCity) data.getSerializableExtra("city");
				mOrgPlaceView.setText(mOrgPlace.getName());
				break;
			case CODE_FLIGHT_END:
				mDestPlace = (FlightCity) data.getSerializableExtra("city");
				mDestPlaceView.setText(mDestPlace.getName());
				break;
			}
		}
	}

}

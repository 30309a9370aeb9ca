/*
 * Search form for train tickets. Origin and destination are chosen in TrainStationInputActivity
 * and come back through onActivityResult, the departure date comes from a DatePickDialog, and six
 * check boxes select train classes. The swap button exchanges the two stations, and search
 * requires both before opening TrainTicketActivity with the stations, date and class filter as
 * extras. mCalendar starts at the current time and is replaced whenever the dialog is confirmed.
 */
package com.syvezo.train;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.syvezo.common.utils.Utils;
import com.syvezo.common.views.DatePickDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TrainActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Request codes for the station picker; onActivityResult uses them to decide which station
	 * field the result fills.
	 */
	public static final int CODE_TRAIN_START = 0;
	public static final int CODE_TRAIN_END = 1;

	private Button mOrgPlaceView;
	private Button mDestPlaceView;
	private View mDepartTimeView;
	private DatePickDialog mDatePickDialog;
	private List<CheckBox> mCheckViews = new ArrayList<CheckBox>();

	private TrainStation mOrgPlace;
	private TrainStation mDestPlace;
	/**
	 * Departure date passed to the ticket screen; it also decides the today, tomorrow or other
	 * label.
	 */
	private Calendar mCalendar;

	/**
	 * EEE adds the weekday name in the default locale after the date.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd EEE");
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train);
		
		// 始发站
		mOrgPlaceView = (Button)findViewById(R.id.train_org_place);
		mOrgPlaceView.setOnClickListener(this);
		// 终点站
		mDestPlaceView = (Button)findViewById(R.id.train_dest_place);
		mDestPlaceView.setOnClickListener(this);

		// 日期
		mDepartTimeView = this.findViewById(R.id.train_depart_date);
		mDepartTimeView.setOnClickListener(this);

		mCalendar = Calendar.getInstance();
		final TextView tvDay = (TextView) findViewById(R.id.day);
		// The label starts as today to match the freshly created calendar.
		tvDay.setText(R.string.today);
		final TextView tvDate = (TextView) findViewById(R.id.date);
		tvDate.setText(mDateFormat.format(mCalendar.getTime()));
		Button btnSwitch = (Button)findViewById(R.id.train_switch_btn);
		btnSwitch.setOnClickListener(this);
		
		Button btnSearch = (Button)findViewById(R.id.train_search_btn);
		btnSearch.setOnClickListener(this);
		
		// 日期选择对话框
		mDatePickDialog = new DatePickDialog(this);
		mDatePickDialog.setOnConfirmListener(new DatePickDialog.OnConfirmListener() {

			@Override
			public void OnConfirm(DatePickDialog dialog) {
				// The dialog's calendar replaces mCalendar as a whole rather than copying fields
				// into it.
				mCalendar = mDatePickDialog.getDatePickerItem();
				if (Utils.isToday(mCalendar)) {
					tvDay.setText(R.string.today);
				}else if (Utils.isTomorrow(mCalendar)){
					tvDay.setText(R.string.tomorrow);
				}else{
					tvDay.setText(R.string.other);
				}
				tvDate.setText(mDateFormat.format(mCalendar.getTime()));
			}
		});
		
		// The order of these ids is the order in which checked tags are appended to the filter.
		int[] resIds = new int[]{R.id.cb_gc, R.id.cb_d, R.id.cb_z, R.id.cb_t, R.id.cb_k, R.id.cb_qt};
		for (int i = 0; i < resIds.length; i++){
			CheckBox chk = (CheckBox)findViewById(resIds[i]);
			mCheckViews.add(chk);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}

	@Override
	public void onClick(View v) {
		// Clicks are routed by comparing with stored views or by id; the order of checks does not
		// matter since each view matches only one branch.
		if(v.equals(mOrgPlaceView)){
			Intent in = new Intent(this, TrainStationInputActivity.class);
			in.putExtra("tag", "start");
			this.startActivityForResult(in, CODE_TRAIN_START);
		}else if(v.equals(mDestPlaceView)){
			Intent in = new Intent(this, TrainStationInputActivity.class);
			in.putExtra("tag", "end");
			this.startActivityForResult(in, CODE_TRAIN_END);
		}else if(v.equals(mDepartTimeView)){
			showDatePickDialog(v);
		}else if(v.getId() == R.id.train_search_btn){
			// Both stations are required; the first missing one produces a toast and nothing is
			// opened.
			if(mOrgPlace == null){
				Utils.showShort(R.string.toast_train_start_empty);
				return;
			}

			if(mDestPlace == null){
				Utils.showShort(R.string.toast_train_end_empty);
				return;
			}

			// Each checked box appends its tag, the first letters of its train codes. With "GC" and
			// "D" checked this gives "GCD"; with none checked it stays "" (all trains).
			String filter = "";
			for (CheckBox c : mCheckViews){
				if (c.isChecked()) {
					filter = filter + c.getTag();
				}
			}

			Intent intent = new Intent(this, TrainTicketActivity.class);
			intent.putExtra("org", mOrgPlace);
			intent.putExtra("dest", mDestPlace);
			intent.putExtra("depart_time", mCalendar);
			intent.putExtra("train_class", filter);
			startActivity(intent);
		}else if(v.getId() == R.id.train_switch_btn){
			// Swap through a temporary; either side may be null, and a null station clears its
			// button text.
			TrainStation station = mOrgPlace;
			mOrgPlace = mDestPlace;
			mDestPlace = station;
			if(mOrgPlace != null){
				mOrgPlaceView.setText(mOrgPlace.getStationName());
			}else{
				mOrgPlaceView.setText(null);
			}
			if(mDestPlace != null){
				mDestPlaceView.setText(mDestPlace.getStationName());
			}else{
				mDestPlaceView.setText(null);
			}
		}
	}

	public void showDatePickDialog(View view) {
        // The check keeps a second tap from showing the popup again while it is open.
        if (!mDatePickDialog.isShowing()) {
        	mDatePickDialog.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }

	public void back(View view){
		onBackPressed();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK){
			switch(requestCode){
			case CODE_TRAIN_START:
				// Only the field matching the request code is replaced; the other keeps its
				// earlier choice.
				mOrgPlace = (TrainStation)data.getSerializableExtra("station");
				mOrgPlaceView.setText(mOrgPlace.getStationName());
				break;
			case CODE_TRAIN_END:
				mDestPlace = (TrainStation)data.getSerializableExtra("station");
				mDestPlaceView.setText(mDestPlace.getStationName());
				break;
			}
		}
	}

}

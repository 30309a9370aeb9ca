/*
 * Shows the coach departures between two stations on one day, fetched through CoachManager. The
 * stations and the start Calendar arrive as intent extras, and the same yyyyMMdd format drives
 * both the day header and the date sent with the query. Each query clears the shared mCoachList,
 * blocks with a progress dialog, and fills the list and the count label on success. The
 * previous-day and next-day handlers shift mCalendar by one day and query again. Tapping a row
 * that has a bus id opens the position map.
 */
package com.syvezo.ruralbus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CoachTicketActivity extends Activity implements AdapterView.OnItemClickListener {

	private CoachStation mOrgPlace;
	private CoachStation mDestPlace;

	private List<CoachTicket> mCoachList = new ArrayList<CoachTicket>();

	private ListView mCoachListView;
	private TextView mCoachDayView;
	private TextView mRouteNumView;

	private Calendar mCalendar;
	/**
	 * Eight digits, year then month then day, zero-padded; using one format for the header and the
	 * query keeps them in step.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyyMMdd");

	private ProgressDialog mProgressDialog;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ruralbus_ticket);

		Intent data = getIntent();
		mOrgPlace = (CoachStation) data.getSerializableExtra("org");
		mDestPlace = (CoachStation) data.getSerializableExtra("dest");
		// Shifted in place by the previous-day and next-day handlers.
		mCalendar = (Calendar) data.getSerializableExtra("start_time");

		TextView tvRouteName = (TextView) findViewById(R.id.coach_route_name);
		// A null origin name shows as the text "null" rather than throwing.
		tvRouteName.setText(mOrgPlace.getStationName() + "-" + mDestPlace.getStationName());

		mCoachDayView = (TextView) findViewById(R.id.coach_day);
		mCoachDayView.setText(mDateFormat.format(mCalendar.getTime()));

		mRouteNumView = (TextView) findViewById(R.id.coach_route_num);
		mCoachListView = (ListView) findViewById(R.id.coach_list);
		mCoachListView.setAdapter(mAdapter);
		mCoachListView.setOnItemClickListener(this);

		queryCoachTicketInfo();
	}

	/**
	 * Backed by mCoachList; any change to that list needs notifyDataSetChanged.
	 */
	private BaseAdapter mAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return mCoachList.size();
		}

		@Override
		public Object getItem(int position) {
			return mCoachList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HandleView hv;
			if (convertView != null) {
				hv = (HandleView) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(CoachTicketActivity.this).inflate(R.layout.coach_ticket_item, null);
				hv = new HandleView();
				hv.tvCoachId = (TextView) convertView.findViewById(R.id.coach_id);
				hv.tvDestStation = (TextView) convertView.findViewById(R.id.dest_station);
				hv.tvTime = (TextView) convertView.findViewById(R.id.start_time);
				hv.tvVehicleType = (TextView) convertView.findViewById(R.id.vehicle_type);
				hv.tvPrice = (TextView) convertView.findViewById(R.id.price);
				hv.tvTicketNum = (TextView) convertView.findViewById(R.id.remaining_ticket);
				convertView.setTag(hv);
			}

			CoachTicket info = mCoachList.get(position);
			hv.tvCoachId.setText(info.getBusId());
			hv.tvDestStation.setText(info.getRouteName());
			hv.tvTime.setText(info.getBusStartTime());
			hv.tvVehicleType.setText(info.getVehicleTypeName());
			// Double.toString gives 12.5 for 12.5 and 12.0 for 12.
			hv.tvPrice.setText(info.getFullPrice().toString());
			hv.tvTicketNum.setText(info.getSaleSeatQuantity().toString());

			return convertView;
		}

		class HandleView {
			TextView tvCoachId;
			TextView tvDestStation;
			TextView tvTime;
			TextView tvVehicleType;
			TextView tvPrice;
			TextView tvTicketNum;
		}
	};

	private void queryCoachTicketInfo() {

		// Clearing first makes the old day's rows disappear while loading and keeps addAll in
		// onSuccess from stacking a second result on the first.
		mCoachList.clear();
		mAdapter.notifyDataSetChanged();

		mRouteNumView.setVisibility(View.GONE);
		// The last argument makes the dialog non-cancelable, so only the success or failure
		// callback dismisses it.
		mProgressDialog = ProgressDialog.show(this, null, getString(R.string.coach_progress_tickets_querying), false, false);
		CoachManager.queryCoachTicketInfo(mOrgPlace.getStationId(), mDestPlace.getStationId(), mDateFormat.format(mCalendar.getTime()),
				new AsyncCallbackHandler() {

					@Override
					public void onSuccess(int requestCode, Object data) {
						mProgressDialog.dismiss();

						mCoachList.addAll((List<CoachTicket>) data);
						mAdapter.notifyDataSetChanged();
						// The coach_route_num string is formatted with the number of rows
						// received.
						mRouteNumView.setText(String.format(getString(R.string.coach_route_num), mCoachList.size()));

						mRouteNumView.setVisibility(View.VISIBLE);
					}

					@Override
					public void onFailure(int code, String message) {
						// On failure the list stays empty and the count label stays hidden,
						// because both were reset before the query.
						Utils.showShort(message);
						mProgressDialog.dismiss();
					}
				});
	}

	public void queryCoachPreDay(View view) {
		// Calendar.add carries over into month and year, so one day back from the first day of a
		// year lands on the last day of the previous year.
		mCalendar.add(Calendar.DAY_OF_YEAR, -1);
		mCoachDayView.setText(mDateFormat.format(mCalendar.getTime()));
		queryCoachTicketInfo();
	}

	public void queryCoachNextDay(View view) {
		mCalendar.add(Calendar.DAY_OF_YEAR, 1);
		mCoachDayView.setText(mDateFormat.format(mCalendar.getTime()));
		queryCoachTicketInfo();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CoachTicket item = mCoachList.get(position);
		// Rows without a bus id do nothing when tapped.
		if (!TextUtils.isEmpty(item.getBusId())) {
			Intent intent = new Intent(this, CoachPositionMapActivity.class);
			intent.putExtra("bus_id", item.getBusId());
			intent.putExtra("route_name", item.getRouteName());
			startActivity(intent);
		}
	}

	public void back(View view) {
		onBackPressed();
	}
}

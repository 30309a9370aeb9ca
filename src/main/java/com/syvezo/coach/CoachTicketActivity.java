/*
 * Lists the coaches between two stations for one day and lets the user step one day back or
 * forward. onCreate reads the stations and the calendar from the intent extras, then runs the
 * first query. Each query clears the list, shows a blocking progress dialog, and asks CoachManager
 * for tickets by the two station ids and the date as yyyyMMdd. On success the list is filled and
 * the route count is shown. On failure a toast shows and the list stays empty.
 */
package com.syvezo.coach;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CoachTicketActivity extends Activity implements OnItemClickListener {

	private CoachStation mOrgPlace;
	private CoachStation mDestPlace;
	private Calendar mCalendar;

	private TextView mCoachDayView;
	private TextView mRouteNumView;
	private List<CoachTicket> mCoachList = new ArrayList<CoachTicket>();
	private ListView mCoachListView;
	private ProgressDialog mProgressDialog;

	/**
	 * One format serves both the day header and the query's date parameter, so the two always show
	 * the same day.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyyMMdd");

	/**
	 * Each row holds a single CoachTicket and shows its id, route, start time, vehicle type, full
	 * price and remaining seats.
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
			// Price and seat count are shown through toString, so they appear as the numbers'
			// plain text.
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coach_ticket);

		Intent data = getIntent();
		mOrgPlace = (CoachStation) data.getSerializableExtra("org");
		mDestPlace = (CoachStation) data.getSerializableExtra("dest");
		// The extras must be present; CoachQueryActivity only starts this screen after both
		// stations are set.
		mCalendar = (Calendar) data.getSerializableExtra("start_time");
		TextView tvRouteName = (TextView) findViewById(R.id.coach_route_name);
		tvRouteName.setText(mOrgPlace.getStationName() + "-" + mDestPlace.getStationName());

		mCoachDayView = (TextView) findViewById(R.id.coach_day);
		mCoachDayView.setText(mDateFormat.format(mCalendar.getTime()));

		mRouteNumView = (TextView) findViewById(R.id.coach_route_num);
		mCoachListView = (ListView) findViewById(R.id.coach_list);
		mCoachListView.setAdapter(mAdapter);
		mCoachListView.setOnItemClickListener(this);

		queryCoachTicketInfo();
	}

	private void queryCoachTicketInfo() {
		// The list is cleared and the count hidden first, so the previous day's results never show
		// under the new date.
		mCoachList.clear();
		mAdapter.notifyDataSetChanged();
		mRouteNumView.setVisibility(View.GONE);
		// The dialog is neither cancelable nor dismissable by touching outside, so only a callback
		// closes it.
		mProgressDialog = ProgressDialog.show(this, null, getString(R.string.coach_progress_tickets_querying), false,
				false);
		CoachManager.queryCoachTicketInfo(mOrgPlace.getStationId(), mDestPlace.getStationId(),
				mDateFormat.format(mCalendar.getTime()), new AsyncCallbackHandler() {
					@Override
					public void onSuccess(int requestCode, Object content) {
						mProgressDialog.dismiss();
						mCoachList.addAll((List<CoachTicket>) content);
						mAdapter.notifyDataSetChanged();
						// The count string is filled with the number of tickets that were
						// returned.
						mRouteNumView.setText(String.format(getString(R.string.coach_route_num), mCoachList.size()));
						mRouteNumView.setVisibility(View.VISIBLE);
					}

					@Override
					public void onFailure(int errorCode, String errorMessage) {
						// On failure the list stays empty and the route count stays hidden.
						Utils.showShort(errorMessage);
						mProgressDialog.dismiss();
					}
				});
	}

	public void queryCoachPreDay(View view) {
		// Calendar.add rolls over month and year boundaries; stepping back from the first of a
		// month gives the previous month's last day.
		mCalendar.add(Calendar.DATE, -1);
		mCoachDayView.setText(mDateFormat.format(mCalendar.getTime()));
		queryCoachTicketInfo();
	}

	public void queryCoachNextDay(View view) {
		mCalendar.add(Calendar.DATE, 1);
		mCoachDayView.setText(mDateFormat.format(mCalendar.getTime()));
		queryCoachTicketInfo();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	public void back(View view) {
		onBackPressed();
	}
}

/*
 * Shows the trains between two stations on one day. The user can step the day back or forward,
 * look up seat prices and open a train's stop list. onCreate reads the origin, destination,
 * departure Calendar and train class from Intent extras. queryTrainTicketInfo sends them to
 * TrainManager and refills mTrainTicketInfos, which mAdapter reads for every row. Tapping a row
 * asks for stop times and opens TrainDetailActivity, while tapping a row's ticket text asks for
 * prices. Each request shows a non-cancelable progress dialog that both of its callbacks dismiss.
 */
package com.syvezo.train;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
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
import java.util.Map;

public class TrainTicketActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Shared by the list, price and stop-time queries and the previous/next day buttons; the
	 * buttons change it in place, so every later request uses the shifted day.
	 */
	private Calendar mCalendar;

	private String mTrainClass;

	private TrainStation mOrgPlace;

	private TrainStation mDestPlace;

	private ProgressDialog mProgressDialog;

	/**
	 * Backing list for mAdapter; it is only cleared and refilled in the list query callback, which
	 * then calls notifyDataSetChanged.
	 */
	private List<TrainTicketInfo> mTrainTicketInfos = new ArrayList<TrainTicketInfo>();

	private TextView mTrainDayView;

	private TextView mRouteNumView;

	/**
	 * Four-digit year, two-digit month and two-digit day joined by hyphens; the same text goes on
	 * screen and into every request.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train_ticket);

		Intent data = getIntent();
		mOrgPlace = (TrainStation) data.getSerializableExtra("org");
		mDestPlace = (TrainStation) data.getSerializableExtra("dest");
		mCalendar = (Calendar) data.getSerializableExtra("depart_time");
		mTrainClass = data.getStringExtra("train_class");

		TextView tvRouteName = (TextView) findViewById(R.id.train_route_name);
		tvRouteName.setText(mOrgPlace.getStationName() + "-" + mDestPlace.getStationName());
		mTrainDayView = (TextView) findViewById(R.id.train_day);
		mTrainDayView.setText(mDateFormat.format(mCalendar.getTime()));

		mRouteNumView = (TextView) findViewById(R.id.train_route_num);

		ListView lv = (ListView) findViewById(R.id.train_list);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(this);

		queryTrainTicketInfo();
	}

	private void queryTrainTicketInfo() {
		// The trailing arguments are indeterminate=false and cancelable=false, so the dialog
		// blocks input until one of the callbacks dismisses it.
		mProgressDialog = ProgressDialog.show(this, null, getString(R.string.train_progress_querying), false, false);
		TrainManager.queryTrainTicketInfo(mOrgPlace.getStationCode(), mDestPlace.getStationCode(), mDateFormat.format(mCalendar.getTime()),
				mTrainClass, new AsyncCallbackHandler() {

					@Override
					public void onSuccess(int requestCode, Object data) {
						mProgressDialog.dismiss();

						// Old rows are cleared before the result is checked, so a null result
						// leaves an empty list and a count of zero rather than the previous day's
						// trains.
						mTrainTicketInfos.clear();

						@SuppressWarnings("unchecked")
						List<TrainTicketInfo> info = (List<TrainTicketInfo>) data;
						if (info != null) {
							mTrainTicketInfos.addAll(info);
						}

						mAdapter.notifyDataSetChanged();

						// The count is taken after refilling, so it matches the number of rows the
						// adapter reports.
						mRouteNumView.setText(String.format(getString(R.string.train_route_num), mTrainTicketInfos.size()));
					}

					@Override
					public void onFailure(int code, String message) {
						Utils.showShort(message);
						mProgressDialog.dismiss();
					}

				});
	}

	/**
	 * Sends one row's train number, station numbers, seat types and the shown day, then displays
	 * the returned seat-to-price map in a message box.
	 */
	private void queryTrainTicketPrice(final TrainTicketInfo info) {
		mProgressDialog = ProgressDialog.show(this, null, getString(R.string.train_progress_querying), false, false);
		TrainManager.queryTrainTicketPrice(info.getTrainNo(), info.getFromStationNo(), info.getToStationNo(), mDateFormat.format(mCalendar
				.getTime()), info.getSeatTypes(), new AsyncCallbackHandler() {

			@Override
			public void onSuccess(int requestCode, Object data) {
				mProgressDialog.dismiss();

				String message = "";
				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>) data;
				// Keys are copied into an array so the loop index can tell when the last entry is
				// reached; <br/> goes between entries but not after the last. For a two-entry map
				// A to 100 and B to 200, the text becomes "A: 100<br/>B: 200", with each price
				// wrapped in the bold colored font tag; entry order follows the map's key order.
				String[] keys = new String[map.size()];
				map.keySet().toArray(keys);
				for (int i = 0; i < keys.length; i++) {
					String key = keys[i];
					String val = map.get(key);
					val = "<font color=\"#0099ff\"><b>" + val + "</b></font>";
					message += key + ": " + val;
					if (i < keys.length - 1) {
						message += "<br/>";
					}
				}

				Utils.showMessageBox(TrainTicketActivity.this, "火车票价", Html.fromHtml(message));
			}

			@Override
			public void onFailure(int code, String message) {
				Utils.showShort(message);
				mProgressDialog.dismiss();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes mTrainTicketInfos directly, just as the adapter's getItem does.
		final TrainTicketInfo info = mTrainTicketInfos.get(position);

		mProgressDialog = ProgressDialog.show(this, null, getString(R.string.train_progress_querying), false, false);
		TrainManager.queryTrainStopTime(info.getTrainNo(), info.getFromStationCode(), info.getToStationCode(),
				mDateFormat.format(mCalendar.getTime()), new AsyncCallbackHandler() {

					@Override
					public void onSuccess(int requestCode, Object data) {
						mProgressDialog.dismiss();

						Intent intent = new Intent(TrainTicketActivity.this, TrainDetailActivity.class);
						intent.putExtra("train", info.getTrainNum());
						// The cast selects the Serializable putExtra overload, so the stop-time
						// result must be an ArrayList or this line throws ClassCastException.
						intent.putExtra("stop", (ArrayList<?>) data);
						startActivity(intent);
					}

					@Override
					public void onFailure(int code, String message) {
						Utils.showShort(message);
						mProgressDialog.dismiss();
					}
				});
	}

	public void queryTrainTicketPreDay(View view) {
		// Calendar.add carries across month and year ends, so stepping back from the first day of
		// a year lands on the last day of the previous year.
		mCalendar.add(Calendar.DAY_OF_YEAR, -1);
		mTrainDayView.setText(mDateFormat.format(mCalendar.getTime()));
		queryTrainTicketInfo();
	}

	public void queryTrainTicketNextDay(View view) {
		mCalendar.add(Calendar.DAY_OF_YEAR, 1);
		mTrainDayView.setText(mDateFormat.format(mCalendar.getTime()));
		queryTrainTicketInfo();
	}

	private BaseAdapter mAdapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HandleView hv;
			// A recycled row already carries the HandleView that was stored in its tag when it was
			// first inflated, so findViewById runs only once per row view.
			if (convertView != null) {
				hv = (HandleView) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(TrainTicketActivity.this).inflate(R.layout.train_ticket_item, null);
				hv = new HandleView();
				hv.tvTrainNum = (TextView) convertView.findViewById(R.id.train_number);
				hv.tvFromStation = (TextView) convertView.findViewById(R.id.from_station);
				hv.tvToStation = (TextView) convertView.findViewById(R.id.to_station);
				hv.tvDepTime = (TextView) convertView.findViewById(R.id.dep_time);
				hv.tvArrTime = (TextView) convertView.findViewById(R.id.arr_time);
				hv.tvLastTime = (TextView) convertView.findViewById(R.id.last_time);
				hv.tvTicketInfo = (TextView) convertView.findViewById(R.id.ticket_info);
				convertView.setTag(hv);
			}

			final TrainTicketInfo info = mTrainTicketInfos.get(position);
			hv.tvTrainNum.setText(info.getTrainNum());
			hv.tvFromStation.setText(info.getFromStation());
			hv.tvToStation.setText(info.getToStation());
			hv.tvDepTime.setText(info.getDepTime());
			hv.tvArrTime.setText(info.getArrTime());
			hv.tvLastTime.setText(info.getLastTime());

			// Builds the same HTML as the price dialog does: each value is bold and colored after
			// its key, with <br/> between entries.
			String sTicket = "";
			String[] keys = new String[info.getTicketInfo().size()];
			info.getTicketInfo().keySet().toArray(keys);
			for (int i = 0; i < keys.length; i++) {
				String key = keys[i];
				String val = info.getTicketInfo().get(key);
				val = "<font color=\"#0099ff\"><b>" + val + "</b></font>";
				sTicket += key + ": " + val;
				if (i < keys.length - 1) {
					sTicket += "<br/>";
				}
			}
			hv.tvTicketInfo.setText(Html.fromHtml(sTicket));
			// A fresh listener is set on every bind, so a recycled row queries prices for the
			// train it now shows, not the one it was first built for.
			hv.tvTicketInfo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					queryTrainTicketPrice(info);
				}
			});

			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return mTrainTicketInfos.get(position);
		}

		@Override
		public int getCount() {
			return mTrainTicketInfos.size();
		}

		// Keeps a row's TextViews so getView can rebind a recycled row without searching its view
		// tree again.
		class HandleView {
			TextView tvTrainNum;
			TextView tvFromStation;
			TextView tvToStation;
			TextView tvDepTime;
			TextView tvArrTime;
			TextView tvLastTime;
			TextView tvTicketInfo;
		}
	};

	public void back(View view) {
		onBackPressed();
	}
}

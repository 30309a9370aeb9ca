/*
 * Shows one day's flights for a route. Origin, destination and day come from intent extras. Each
 * query clears the list, shows a progress dialog the user cannot dismiss and asks FlightManager;
 * its callback either fills mFlightInfos and the count label or shows the error. The previous-day
 * and next-day buttons shift the same Calendar by one day and query again. Rows map codes to names
 * through three lookup tables loaded once in onCreate.
 */
package com.syvezo.flight;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * 航班列表：按 "org"、"dest"（FlightCity）和 "depart_time"（Calendar）查询当天的航班，
 * 航空公司、机场和机型以名称显示；前一天/后一天按钮重新查询。
 */
public class FlightTicketActivity extends Activity {

	private FlightCity mOrgPlace;
	private FlightCity mDestPlace;
	private Calendar mCalendar;

	private TextView mFlightDayView;
	private TextView mRouteNumView;
	private ProgressDialog mProgressDialog;
	private List<FlightInfo> mFlightInfos = new ArrayList<FlightInfo>();

	private HashMap<String, String> mAirlines;
	private HashMap<String, String> mAirports;
	private HashMap<String, String> mCrafts;

	/**
	 * The same pattern formats both the day label and the date sent to the query, so the shown day
	 * always matches the requested one.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flight_ticket);

		Intent data = getIntent();
		// org, dest and depart_time must all be present, since they are used below without null
		// checks.
		mOrgPlace = (FlightCity) data.getSerializableExtra("org");
		mDestPlace = (FlightCity) data.getSerializableExtra("dest");
		mCalendar = (Calendar) data.getSerializableExtra("depart_time");

		TextView tvRouteName = (TextView) findViewById(R.id.flight_route_name);
		tvRouteName.setText(mOrgPlace.getName() + "-" + mDestPlace.getName());
		mFlightDayView = (TextView) findViewById(R.id.flight_day);
		mRouteNumView = (TextView) findViewById(R.id.flight_route_num);

		// Loaded once per screen. nameOf falls back to the raw code for any entry a table lacks.
		mAirlines = FlightManager.getAirlineInfoList();
		mAirports = FlightManager.getAirportList();
		mCrafts = FlightManager.getCraftInfoList();

		ListView lv = (ListView) findViewById(R.id.flight_list);
		// mAdapter is set by a field initializer, so it already exists here even though it is
		// declared at the end of the class.
		lv.setAdapter(mAdapter);

		queryFlightInfo();
	}

	private void queryFlightInfo() {
		mFlightDayView.setText(mDateFormat.format(mCalendar.getTime()));
		// Cleared and refreshed before the request, so the previous day's rows vanish while
		// loading and a failed query leaves an empty list.
		mFlightInfos.clear();
		mAdapter.notifyDataSetChanged();
		mRouteNumView.setVisibility(View.GONE);
		// The fourth argument (indeterminate) and the fifth (cancelable) are false, so only a
		// callback can dismiss the dialog.
		mProgressDialog = ProgressDialog.show(this, null, getString(R.string.flight_progress_querying), false, false);
		// Sends the two city ids and the day as yyyy-MM-dd.
		FlightManager.queryFlightInfo(mOrgPlace.getId(), mDestPlace.getId(), mDateFormat.format(mCalendar.getTime()),
				new AsyncCallbackHandler() {

					@SuppressWarnings("unchecked")
					@Override
					public void onSuccess(int requestCode, Object data) {
						mProgressDialog.dismiss();
						// The unchecked cast assumes the success payload is a List of FlightInfo.
						// The list was cleared when the query started, so it now holds only this
						// day's flights.
						mFlightInfos.addAll((List<FlightInfo>) data);
						mAdapter.notifyDataSetChanged();
						// The count label becomes visible only on success, e.g. 12 results
						// formatted into flight_route_num.
						mRouteNumView.setText(String.format(getString(R.string.flight_route_num), mFlightInfos.size()));
						mRouteNumView.setVisibility(View.VISIBLE);
					}

					@Override
					public void onFailure(int code, String message) {
						mProgressDialog.dismiss();
						// The server's message is shown as-is; the list stays empty and the count
						// stays hidden.
						Utils.showShort(message);
					}
				});
	}

	public void queryFlightPreDay(View view) {
		// Moves the Calendar taken from the intent in place. A -1 on the first day of a year rolls
		// back into the previous year.
		mCalendar.add(Calendar.DAY_OF_YEAR, -1);
		queryFlightInfo();
	}

	public void queryFlightNextDay(View view) {
		mCalendar.add(Calendar.DAY_OF_YEAR, 1);
		queryFlightInfo();
	}

	public void back(View view) {
		onBackPressed();
	}

	/** 名称表里没有的代码原样显示 */
	private static String nameOf(HashMap<String, String> names, String code) {
		// A code the table lacks is shown unchanged.
		String name = names.get(code);
		return name != null ? name : code;
	}

	private BaseAdapter mAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return mFlightInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return mFlightInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HandleView hv;
			// Recycled rows already carry their HandleView in the tag, so the findViewById lookups
			// run only when a row is first inflated.
			if (convertView != null) {
				hv = (HandleView) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(FlightTicketActivity.this).inflate(R.layout.flight_ticket_item, null);
				hv = new HandleView();
				hv.tvFlight = (TextView) convertView.findViewById(R.id.flight_no);
				hv.tvPlane = (TextView) convertView.findViewById(R.id.plane_type);
				hv.tvDepTime = (TextView) convertView.findViewById(R.id.dep_time);
				hv.tvArrTime = (TextView) convertView.findViewById(R.id.arr_time);
				hv.tvDepPort = (TextView) convertView.findViewById(R.id.dep_airport);
				hv.tvArrPort = (TextView) convertView.findViewById(R.id.arr_airport);
				hv.tvPrice = (TextView) convertView.findViewById(R.id.price);
				hv.tvDiscount = (TextView) convertView.findViewById(R.id.discount);
				convertView.setTag(hv);
			}
			FlightInfo info = mFlightInfos.get(position);
			hv.tvFlight.setText(nameOf(mAirlines, info.getAirlineCode()) + " " + info.getFlightNo());
			hv.tvPlane.setText(nameOf(mCrafts, info.getPlaneType()));
			// SimpleDateFormat uses the device's default time zone, so times appear in the phone's
			// local clock.
			hv.tvDepTime.setText(mTimeFormat.format(info.getDepTime()));
			hv.tvArrTime.setText(mTimeFormat.format(info.getArrTime()));
			hv.tvDepPort.setText(nameOf(mAirports, info.getDepPortCode()));
			hv.tvArrPort.setText(nameOf(mAirports, info.getArrPortCode()));
			hv.tvPrice.setText("¥" + info.getLowestPrice());
			// The discount string is a fraction, and multiplying by 10 gives the tenths form
			// passed to flight_discount, e.g. "0.75" becomes 7.5.
			hv.tvDiscount.setText(String.format(getString(R.string.flight_discount), Double.parseDouble(info.getLowestDiscount()) * 10));
			return convertView;
		}

		// Caches one row's views; it is stored as that row's tag.
		class HandleView {
			TextView tvFlight;
			TextView tvPlane;
			TextView tvDepTime;
			TextView tvArrTime;
			TextView tvDepPort;
			TextView tvArrPort;
			TextView tvPrice;
			TextView tvDiscount;
		}
	};
}

/*
 * Builds the same step list and SMS summary as the other route screen, but from the
 * BusTransferRoute returned by getSelectedRoutePlan2 and from start and end coordinates passed as
 * intent extras. parseTransitRoutePlanData, run in onCreate before the adapter is attached, adds
 * five kinds of rows. These are a start row, a walk from the start coordinates to the first
 * boarding station, one bus row per segment, a walk from the last alighting station to the end
 * coordinates, and an end row. Bus rows are keyed by position in mBusLineInfo with the line id. A
 * tap fetches the cached line detail and opens the detail screen with both stations marked.
 */
package com.syvezo.bus.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvezo.bus.R;
import com.syvezo.bus.model.BusLine;
import com.syvezo.bus.model.BusStation;
import com.syvezo.bus.model.BusTransferRoute;
import com.syvezo.bus.model.BusTransferSegment;
import com.syvezo.bus.utils.BusManager;
import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class BusRoutePlanActivity2 extends Activity implements
		AdapterView.OnItemClickListener {

	private BusManager mBusMan;
	private List<String> mRoutePlanInfo = new ArrayList<String>();
	private List<String> mRouteTypeInfo = new ArrayList<String>();
	/**
	 * Keyed by bus row position. Each value is the line id as a string, the boarding station name
	 * and the alighting station name.
	 */
	private SparseArray<List<String>> mBusLineInfo = new SparseArray<List<String>>();
	private String mPlanContent;
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bus_route_plan);

		mBusMan = BusManager.getInstance();

		parseTransitRoutePlanData();

		ListView lvPlan = (ListView) findViewById(R.id.bus_route_plan_list);
		lvPlan.setAdapter(mAdapter);
		lvPlan.setOnItemClickListener(this);
	}

	public void sendPlanInfoMessage(View v) {
		if (mPlanContent == null) {
			Utils.showShort(R.string.toast_bus_route_info_empty);
		} else {
			Intent in = new Intent(android.content.Intent.ACTION_SENDTO,
					Uri.parse("smsto:"));
			in.putExtra("sms_body", mPlanContent);
			startActivity(in);
		}
	}

	public void back(View v) {
		onBackPressed();
	}

	public void goBusRoutePlanMap(View v) {
		startActivity(new Intent(this, BusRoutePlanMapActivity2.class));
	}

	/**
	 * Rows are addressed by position in the parallel lists. A view holder stored as the row tag
	 * avoids repeated lookups on recycled rows.
	 */
	private BaseAdapter mAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return mRoutePlanInfo.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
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
				convertView = LayoutInflater.from(BusRoutePlanActivity2.this)
						.inflate(R.layout.bus_route_plan_item, null);
				hv = new HandleView();
				hv.ivStartEnd = (ImageView) convertView
						.findViewById(R.id.plan_start_end_img);
				hv.ivLineBg = (ImageView) convertView
						.findViewById(R.id.plan_item_line);
				hv.ivRoute = (ImageView) convertView
						.findViewById(R.id.plan_item_img);
				hv.tvDesp = (TextView) convertView
						.findViewById(R.id.plan_item_text);
				hv.ivArrow = (ImageView) convertView
						.findViewById(R.id.right_arrow);

				convertView.setTag(hv);
			}

			String type = mRouteTypeInfo.get(position);
			if (type == "start" || type == "end") {
				hv.ivStartEnd.setVisibility(View.VISIBLE);
				hv.ivLineBg.setVisibility(View.INVISIBLE);
				hv.ivRoute.setVisibility(View.INVISIBLE);
				hv.tvDesp.setBackgroundResource(0);

				if (type == "start") {
					hv.ivStartEnd
							.setImageResource(R.drawable.stationlist_start_bubble);
				} else if (type == "end") {
					hv.ivStartEnd
							.setImageResource(R.drawable.stationlist_finishi_bubble);
				}

			} else {
				hv.ivStartEnd.setVisibility(View.INVISIBLE);
				hv.ivLineBg.setVisibility(View.VISIBLE);
				hv.ivRoute.setVisibility(View.VISIBLE);
				// With n segments there are n + 4 rows. Position 1 is the first walk (top bubble),
				// and getCount()-2 is the final walk (bottom bubble).
				if (position == 1) {
					hv.tvDesp
							.setBackgroundResource(R.drawable.bustransfer_bubble_top);
				} else if (position == getCount() - 2) {
					hv.tvDesp
							.setBackgroundResource(R.drawable.bustransfer_bubble_bottom);
				} else {
					hv.tvDesp
							.setBackgroundResource(R.drawable.bustransfer_bubble_middle);
				}

				if (type == "walking") {
					hv.ivRoute
							.setImageResource(R.drawable.bustransfer_walkway);
				} else if (type == "bus") {
					hv.ivRoute.setImageResource(R.drawable.bustransfer_busway);
				} else {
					hv.ivRoute.setImageResource(R.drawable.bustransfer_busway);
				}
			}

			// Only bus rows get the arrow, since only they have entries in mBusLineInfo.
			if (type == "bus") {
				hv.ivArrow.setVisibility(View.VISIBLE);
			} else {
				hv.ivArrow.setVisibility(View.INVISIBLE);
			}

			hv.tvDesp.setText(Html.fromHtml(mRoutePlanInfo.get(position)));

			return convertView;
		}

		class HandleView {
			ImageView ivStartEnd;
			ImageView ivLineBg;
			ImageView ivRoute;
			TextView tvDesp;
			ImageView ivArrow;
		}

	};

	/**
	 * Station indices from segments are 1-based, hence the -1 on every lookup. The first segment
	 * is read directly, so the route is expected to have at least one segment.
	 */
	private void parseTransitRoutePlanData() {
		BusTransferRoute route = mBusMan.getSelectedRoutePlan2();
		String start = getIntent().getStringExtra("start");
		// A missing coordinate extra falls back to 0.
		double startLat = getIntent().getDoubleExtra("start_lat", 0f);
		double startLng = getIntent().getDoubleExtra("start_lng", 0f);
		String end = getIntent().getStringExtra("end");
		double endLat = getIntent().getDoubleExtra("end_lat", 0f);
		double endLng = getIntent().getDoubleExtra("end_lng", 0f);
		String desp;

		// Prints one decimal place followed by " 米". For example, 352.46 becomes "352.5 米".
		DecimalFormat df = new DecimalFormat("0.0 米");

		int stopCount;
		int pos = 0;

		mRouteTypeInfo.add("start");
		mPlanContent = "从" + start + "出发，";
		mRoutePlanInfo.add(start);
		// Advanced here so the walking row added next sits at pos 1.
		++pos;

		BusTransferSegment segment = route.getSegments().get(0);
		BusStation busStation = segment.getBusLine().getStations()
				.get(segment.getOnIndex() - 1);
		float distance = Utils.distanceBetween(startLat, startLng,
				busStation.getLat(), busStation.getLng());
		desp = "";
		mRouteTypeInfo.add("walking");
		mPlanContent += "步行约" + df.format(distance) + "，到达"
				+ busStation.getStationName() + "，";
		desp += "步行约" + df.format(distance) + "，"
				+ "到达<font color=\"#73c33c\"><b>"
				+ busStation.getStationName() + "</b></font>";
		mRoutePlanInfo.add(desp);

		for (int i = 0; i < route.getSegments().size(); ++i) {
			segment = route.getSegments().get(i);
			// Incremented before the row is added, so pos is this bus row's position. The first
			// segment lands at 2, the second at 3.
			++pos;
			// For example, boarding index 3 and alighting index 8 give 5 stops.
			stopCount = segment.getOffIndex() - segment.getOnIndex();
			BusLine line = segment.getBusLine();
			BusStation startStation = line.getStations().get(
					segment.getOnIndex() - 1);
			BusStation endStation = line.getStations().get(
					segment.getOffIndex() - 1);

			mRouteTypeInfo.add("bus");
			mPlanContent += "乘坐" + line.getLineName() + "，经过" + stopCount
					+ "站，到达" + endStation.getStationName() + "，";
			desp = "乘坐<font color=\"#0192cb\"><b>" + line.getLineName()
					+ "</b></font>，";
			desp += "经过" + stopCount + "站，";
			desp += "到达<font color=\"#73c33c\"><b>"
					+ endStation.getStationName() + "</b></font>";

			mRoutePlanInfo.add(desp);

			List<String> lineInfo = new ArrayList<String>();
			// Stored as a string because lineInfo holds strings; onItemClick passes it back to
			// getCachedBusLineDetail.
			lineInfo.add(String.valueOf(line.getId()));
			lineInfo.add(startStation.getStationName());
			lineInfo.add(endStation.getStationName());

			mBusLineInfo.put(pos, lineInfo);
		}

		// The final walk starts at the alighting station of the last segment.
		segment = route.getSegments().get(route.getSegments().size() - 1);
		busStation = segment.getBusLine().getStations()
				.get(segment.getOffIndex() - 1);
		distance = Utils.distanceBetween(busStation.getLat(),
				busStation.getLng(), endLat, endLng);
		desp = "";
		mRouteTypeInfo.add("walking");
		mPlanContent += "步行约" + df.format(distance) + "，到达终点";
		desp += "步行约" + df.format(distance) + "，"
				+ "到达<font color=\"#73c33c\"><b>终点</b></font>";
		mRoutePlanInfo.add(desp);

		mRouteTypeInfo.add("end");
		mPlanContent += end;
		mRoutePlanInfo.add(end);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Walking, start and end rows have no entry and return null, so nothing happens for them.
		final List<String> transInfo = mBusLineInfo.get(position);
		if (transInfo != null) {
			String lineId = transInfo.get(0);
			final String getOnStationName = transInfo.get(1);
			final String getOffStationName = transInfo.get(2);

			mProgressDialog = ProgressDialog.show(this, null,
					getString(R.string.bus_progress_loading), false, false);

			mBusMan.getCachedBusLineDetail(lineId, new AsyncCallbackHandler() {

				@Override
				public void onSuccess(int requestCode, Object data) {
					mProgressDialog.dismiss();

					BusLine line = (BusLine) data;
					mBusMan.saveBusLineToHistory(line);

					mBusMan.setSelectedLine(line);
					// Cleared first so the list holds only the boarding and then the alighting
					// station numbers when the detail screen opens.
					mBusMan.clearSoiList();
					mBusMan.getSoiList().add(
							mBusMan.getStationNumFromName(line,
									getOnStationName));
					mBusMan.getSoiList().add(
							mBusMan.getStationNumFromName(line,
									getOffStationName));
					startActivity(new Intent(BusRoutePlanActivity2.this,
							BusLineDetailActivity.class));
				}

				@Override
				public void onFailure(int code, String message) {
					Utils.showShort(message);
					mProgressDialog.dismiss();
				}
			});
		}
	}

}

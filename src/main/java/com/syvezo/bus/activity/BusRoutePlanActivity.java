/*
 * Shows a transit route plan from BusManager as a list of steps and builds a plain-text summary
 * that can be sent by SMS. onCreate calls parseTransitRoutePlanData before attaching the adapter.
 * That call fills three structures indexed by list position: mRouteTypeInfo holds the row kind,
 * mRoutePlanInfo holds the HTML row text, and mBusLineInfo holds entries for bus rows only.
 * getView reads the first two to pick icons and bubbles. Tapping a bus row uses its mBusLineInfo
 * entry to fetch the line from BusManager, marks the boarding and alighting stations, and opens
 * the line detail screen.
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

import com.baidu.mapapi.search.MKLine;
import com.baidu.mapapi.search.MKRoute;
import com.baidu.mapapi.search.MKTransitRoutePlan;
import com.syvezo.bus.R;
import com.syvezo.bus.model.BusLine;
import com.syvezo.bus.utils.BusManager;
import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class BusRoutePlanActivity extends Activity implements
		AdapterView.OnItemClickListener {

	private BusManager mBusMan;
	/**
	 * Row text in display order. Its size is the adapter count, so every add here must be matched
	 * by an add to mRouteTypeInfo at the same index.
	 */
	private List<String> mRoutePlanInfo = new ArrayList<String>();
	/**
	 * Row kind per position: "start", "walking", "driving", "bus", "subway", "unknow" or "end".
	 */
	private List<String> mRouteTypeInfo = new ArrayList<String>();
	/**
	 * Keyed by the list position of a bus row. Each value is the cleaned line name, the boarding
	 * station and the alighting station, in that order, as read by onItemClick.
	 */
	private SparseArray<List<String>> mBusLineInfo = new SparseArray<List<String>>();
	/**
	 * Plain-text summary built alongside the rows and used as the SMS body. It is null only until
	 * parsing runs.
	 */
	private String mPlanContent;
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bus_route_plan);

		mBusMan = BusManager.getInstance();

		// Must run before setAdapter so the lists are already full when the ListView first asks
		// for the count.
		parseTransitRoutePlanData();

		ListView lvPlan = (ListView) findViewById(R.id.bus_route_plan_list);
		lvPlan.setAdapter(mAdapter);
		lvPlan.setOnItemClickListener(this);
	}

	/**
	 * Opens an SMS composer with no recipient and the summary prefilled, or shows a toast if there
	 * is nothing to send.
	 */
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
		startActivity(new Intent(this, BusRoutePlanMapActivity.class));
	}

	/**
	 * getItem and getItemId both return the position itself, because rows are looked up by
	 * position in the parallel lists.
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

			// A recycled row already carries its HandleView as a tag, so the findViewById lookups
			// run only once per inflated row.
			if (convertView != null) {
				hv = (HandleView) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(BusRoutePlanActivity.this)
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

			// Start and end rows show only the bubble image, with no connecting line, no route
			// icon and no text background.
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
				// Position 1 is the first leg after the start row and getCount()-2 is the last leg
				// before the end row. For example, with 5 rows, positions 1, 2 and 3 get the top,
				// middle and bottom bubbles. With a single leg, both tests match position 1 and
				// the top bubble wins.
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

			// The arrow marks the rows that respond to taps, because only bus rows have an
			// mBusLineInfo entry.
			if (type == "bus") {
				hv.ivArrow.setVisibility(View.VISIBLE);
			} else {
				hv.ivArrow.setVisibility(View.INVISIBLE);
			}

			// Row text contains font and bold tags, so it is rendered through Html.fromHtml.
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
	 * Adds the start row, then walks the routes. Route i is paired with line i when one exists. A
	 * route with positive distance becomes a walking or driving row that ends at that line's
	 * boarding stop, or at the destination when there is no line. The line then adds its own row.
	 * pos counts rows after the start row, so it always equals the position of the row just added.
	 */
	private void parseTransitRoutePlanData() {
		MKTransitRoutePlan plan = mBusMan.getSelectedRoutePlan();
		String start = getIntent().getStringExtra("start");
		String end = getIntent().getStringExtra("end");
		String desp;

		int pos = 0;

		mRouteTypeInfo.add("start");
		mPlanContent = "从" + start + "出发，";
		mRoutePlanInfo.add(start);

		for (int i = 0; i < plan.getNumRoute(); ++i) {
			MKRoute route = plan.getRoute(i);
			MKLine line = null;
			if (i < plan.getNumLines()) {
				line = plan.getLine(i);
			}

			// Zero-distance legs add no row and do not advance pos.
			if (route.getDistance() > 0) {
				++pos;
				// Route type 1 is shown as driving; any other type is shown as walking.
				if (route.getRouteType() == 1) {
					mRouteTypeInfo.add("driving");
					mPlanContent += "驾车约";
					desp = "驾车约";
				} else {
					mRouteTypeInfo.add("walking");
					mPlanContent += "步行约";
					desp = "步行约";
				}
				mPlanContent += route.getDistance() + "米，";
				desp += route.getDistance() + "米，";

				if (line != null) {
					mPlanContent += "到达" + line.getGetOnStop().name + "，";
					desp += "到达<font color=\"#73c33c\"><b>"
							+ line.getGetOnStop().name + "</b></font>";
				} else {
					mPlanContent += "到达终点";
					desp += "到达<font color=\"#73c33c\"><b>终点</b></font>";
				}

				mRoutePlanInfo.add(desp);
			}

			if (line != null) {
				++pos;
				mPlanContent += "乘坐" + line.getTitle() + "，经过"
						+ line.getNumViaStops() + "站，到达"
						+ line.getGetOffStop().name + "，";
				desp = "乘坐<font color=\"#0192cb\"><b>" + line.getTitle()
						+ "</b></font>，";
				desp += "经过" + line.getNumViaStops() + "站，";
				desp += "到达<font color=\"#73c33c\"><b>"
						+ line.getGetOffStop().name + "</b></font>";

				mRoutePlanInfo.add(desp);

				// type 0: bus line, type 1: subway line
				if (line.getType() == 0) {
					mRouteTypeInfo.add("bus");

					String lineName = line.getTitle();
					// Keeps the text before the first '(' (or the whole title if there is none),
					// then removes every "k", "空调" and "路". For example, "k12路(空调)" becomes "12".
					int index = lineName.indexOf('(');
					if (index < 0) {
						index = lineName.length();
					}
					lineName = lineName.substring(0, index).replace("k", "")
							.replace("空调", "").replace("路", "");

					String getOnStation = line.getGetOnStop().name;
					// A trailing "站" is dropped from both station names before they are stored.
					if (getOnStation.endsWith("站")) {
						getOnStation = getOnStation.substring(0,
								getOnStation.length() - 1);
					}
					String getOffStation = line.getGetOffStop().name;
					if (getOffStation.endsWith("站")) {
						getOffStation = getOffStation.substring(0,
								getOffStation.length() - 1);
					}

					List<String> lineInfo = new ArrayList<String>();
					lineInfo.add(lineName);
					lineInfo.add(getOnStation);
					lineInfo.add(getOffStation);

					mBusLineInfo.put(pos, lineInfo);
				} else if (line.getType() == 1) {
					mRouteTypeInfo.add("subway");
				} else {
					mRouteTypeInfo.add("unknow");
				}
			}
		}

		mRouteTypeInfo.add("end");
		mPlanContent += end;
		mRoutePlanInfo.add(end);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Non-bus rows return null here and are ignored.
		final List<String> transInfo = mBusLineInfo.get(position);
		if (transInfo != null) {
			String lineName = transInfo.get(0);
			final String getOnStationName = transInfo.get(1);
			final String getOffStationName = transInfo.get(2);

			// Non-cancelable dialog, dismissed in both the success and failure callbacks.
			mProgressDialog = ProgressDialog.show(this, null,
					getString(R.string.bus_progress_loading), false, false);

			try {
				mBusMan.getBusLineFromTransInfo(lineName, getOnStationName,
						getOffStationName, new AsyncCallbackHandler() {

							@Override
							public void onSuccess(int requestCode, Object data) {
								mProgressDialog.dismiss();

								BusLine line = (BusLine) data;
								mBusMan.saveBusLineToHistory(line);

								mBusMan.setSelectedLine(line);
								// Cleared first so the list ends up holding exactly the boarding
								// and alighting station numbers, in that order.
								mBusMan.clearSoiList();
								mBusMan.getSoiList().add(
										mBusMan.getStationNumFromName(line,
												getOnStationName));
								mBusMan.getSoiList().add(
										mBusMan.getStationNumFromName(line,
												getOffStationName));
								startActivity(new Intent(
										BusRoutePlanActivity.this,
										BusLineDetailActivity.class));
							}

							@Override
							public void onFailure(int code, String message) {
								Utils.showShort(message);
								mProgressDialog.dismiss();
							}
						});
			} catch (UnsupportedEncodingException e) {
				// The encoding exception declared by the lookup is caught here and its stack trace
				// is printed.
				e.printStackTrace();
			}
		}
	}
}

/*
 * Shows the live buses on the selected line as a list, one row per bus with where it is, where it
 * is heading and how far it still has to go. Rows come from BusMonitor updates, which this
 * fragment receives as a listener registered with BusManager from construction until onDestroy.
 * Each update replaces and sorts the list, while refreshData reloads the station list and empties
 * the rows. A row's button marks its bus as tracked in BusManager and opens BusTrackActivity.
 */
package com.syvezo.bus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.syvezo.bus.R;
import com.syvezo.bus.model.BusInfo;
import com.syvezo.bus.model.BusStation;
import com.syvezo.bus.utils.BusManager;
import com.syvezo.bus.utils.BusMonitor;
import com.syvezo.common.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BusLineDetailBusFragment extends Fragment implements
		BusMonitor.BusMonitorInfoListener, BusLineDetailActivity.BusLineRefresh {

	private List<BusInfo> mBusInfoList = new ArrayList<BusInfo>();
	private List<BusStation> mStations;
	/**
	 * Formats kilometre distances with one decimal place.
	 */
	private DecimalFormat mNumberFormatter = new DecimalFormat("#.0");
	private BusManager mBusMan;

	private BaseAdapter mAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return mBusInfoList.size();
		}

		@Override
		public Object getItem(int position) {
			return mBusInfoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HandleView hv;
			// A recycled row already holds its view holder in its tag, so the lookups below run
			// only once for each inflated row.
			if (convertView != null)
				hv = (HandleView) convertView.getTag();
			else {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.bus_line_detail_bus_item, null);
				hv = new HandleView();
				hv.tvBusId = (TextView) convertView.findViewById(R.id.bus_id);
				hv.tvArrvStation = (TextView) convertView
						.findViewById(R.id.bus_arrive_station);
				hv.tvTargetStation = (TextView) convertView
						.findViewById(R.id.bus_target_station);
				hv.tvStationToDest = (TextView) convertView
						.findViewById(R.id.station_to_dest);
				hv.tvDistanceToDest = (TextView) convertView
						.findViewById(R.id.distance_to_dest);
				hv.btnTakeBus = (Button) convertView
						.findViewById(R.id.take_bus_btn);
				// The bus ID column is shown or hidden from the DISPLAY_BUSID setting, with true
				// passed as the fallback value.
				if ((Boolean) Utils.getStaticProperty("com.syvezo.AppConfig",
						"DISPLAY_BUSID", true))
					hv.tvBusId.setVisibility(View.VISIBLE);
				else
					hv.tvBusId.setVisibility(View.GONE);
				convertView.setTag(hv);
			}
			final BusInfo info = mBusInfoList.get(position);
			hv.tvBusId.setText(info.getDisplayId());
			hv.tvArrvStation.setText(mStations.get(info.getArrvStationNum())
					.getStationName());
			Integer target = info.getTarget();
			// A bus with no target is shown heading for the last station and has no take-bus
			// button.
			if (target == null) {
				target = mStations.size() - 1;
				hv.btnTakeBus.setVisibility(View.GONE);
			} else
				hv.btnTakeBus.setVisibility(View.VISIBLE);
			String strTarget = mStations.get(target).getStationName();
			hv.tvTargetStation.setText(strTarget);
			Integer leftStation = info.getLeftStation();
			hv.tvStationToDest.setText(leftStation + "站");
			if (info.getLeftDistance() != null) {
				String strDistance;
				// Only distances above 1000 metres are shown in kilometres: 2500 becomes "2.5公里",
				// while exactly 1000 stays "1000米".
				if (info.getLeftDistance() > 1000)
					strDistance = mNumberFormatter.format(info
							.getLeftDistance() / 1000f)
							+ "公里";
				else
					strDistance = info.getLeftDistance() + "米";
				hv.tvDistanceToDest.setText(strDistance);
			} else
				hv.tvDistanceToDest.setText("");

			// The listener is set again on every bind so a recycled row tracks the bus it now
			// shows, not the bus it showed before.
			hv.btnTakeBus.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mBusMan.setTrackedBus(info.getBusId());
					startActivity(new Intent(getActivity(),
							BusTrackActivity.class));
				}
			});
			return convertView;
		}

		class HandleView {
			TextView tvBusId;
			TextView tvArrvStation;
			TextView tvTargetStation;
			TextView tvStationToDest;
			TextView tvDistanceToDest;
			Button btnTakeBus;
		}
	};

	/**
	 * Registering here rather than in a lifecycle callback means updates can reach the adapter
	 * before onCreateView; the list is still kept current and is shown once the view attaches.
	 */
	public BusLineDetailBusFragment() {
		mBusMan = BusManager.getInstance();
		mBusMan.addBusMonitorInfoListener(BusLineDetailBusFragment.this);
		mStations = mBusMan.getSelectedLine().getStations();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ListView lv = (ListView) inflater.inflate(R.layout.list_view,
				container, false);
		lv.setAdapter(mAdapter);
		return lv;
	}

	@Override
	public void onBusMonitorInfoUpdated(List<BusInfo> buslist) {
		mBusInfoList.clear();
		mBusInfoList.addAll(buslist);
		// Sorting uses BusInfo's own natural order.
		Collections.sort(mBusInfoList);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void refreshData() {
		mStations = mBusMan.getSelectedLine().getStations();
		// Rows are cleared because their station indexes refer to the previous station list.
		mBusInfoList.clear();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		// Unregisters so the manager stops calling a destroyed fragment.
		mBusMan.removeBusMonitorInfoListener(BusLineDetailBusFragment.this);
		super.onDestroy();
	}

}

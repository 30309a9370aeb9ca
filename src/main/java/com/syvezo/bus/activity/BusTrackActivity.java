/*
 * Shows live tracking for the line currently selected in BusManager, as text figures and as a line
 * graph. The get-on and get-off stations are read from BusManager's station list, where index 0 is
 * get-on and index 1 is get-off. The activity registers for track updates, starts tracking in
 * onCreate, and stops tracking and unregisters in onDestroy. Each update fills the text panel from
 * the first bus entry and passes all entries to the graph.
 */
package com.syvezo.bus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syvezo.bus.R;
import com.syvezo.bus.model.BusInfo;
import com.syvezo.bus.model.BusLine;
import com.syvezo.bus.model.BusStation;
import com.syvezo.bus.utils.BusManager;
import com.syvezo.bus.utils.BusTracker;
import com.syvezo.bus.views.BusLineGraphView;
import com.syvezo.common.utils.Utils;
import com.syvezo.common.views.ZoomView;

import java.text.DecimalFormat;
import java.util.List;

public class BusTrackActivity extends Activity implements BusTracker.BusTrackInfoListener{
	private BusManager mBusMan;
	private BusLine mBusLine;
	/**
	 * -1 means no station was chosen; it stays -1 when the station list is shorter than expected.
	 */
	private int mGetOnStation = -1;
	private int mGetOffStation = -1;
	private DecimalFormat mNumberFormatter = new DecimalFormat("#.0");

	private TextView mTargetStationView;
	private TextView mLeftStationView;
	private TextView mLeftDistanceView;
	private TextView mLeftTimeView;
	private TextView mSpeedView;
	private BusLineGraphView mBusLineGraph;
	private View mTrackInfoPannel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bus_track);
		mBusMan = BusManager.getInstance();
		mBusMan.addBusTrackInfoListener(this);
		mBusLine = mBusMan.getSelectedLine();
		List<Integer> soiList = mBusMan.getSoiList();
		if (soiList.size() > 0)
			mGetOnStation = soiList.get(0);
		if (soiList.size() > 1)
			mGetOffStation = soiList.get(1);

		// findViewById...
		mTrackInfoPannel = findViewById(R.id.bus_track_info_pannel);
		mTargetStationView = (TextView) findViewById(R.id.bus_target_station);
		mLeftStationView = (TextView) findViewById(R.id.bus_left_station);
		mLeftDistanceView = (TextView) findViewById(R.id.bus_left_distance);
		mLeftTimeView = (TextView) findViewById(R.id.bus_left_time);
		mSpeedView = (TextView) findViewById(R.id.bus_speed);
		mBusLineGraph = (BusLineGraphView) findViewById(R.id.bus_line_graph);
		mBusLineGraph.setBusLineAndOnOff(mBusMan.getSelectedLine(), mGetOnStation, mGetOffStation);
		
		ZoomView view = (ZoomView) findViewById(R.id.zoom_view);
		// Tracking begins only after the listener is registered and the views exist, so the first
		// update has somewhere to go; it is paired with stopTrack in onDestroy.
		mBusMan.startTrack();
	}

	public void toBusTrackMap(View v) {
		startActivity(new Intent(this, BusTrackMapActivity.class));
	}

	public void back(View v) {
		onBackPressed();
	}

	@Override
	protected void onDestroy() {
		mBusMan.stopTrack();
		mBusMan.removeBusTrackInfoListener(this);
		super.onDestroy();
	}

	/**
	 * Only the first entry drives the text panel, so trackInfo must not be empty.
	 */
	@Override
	public void onBusTrackInfoUpdated(List<BusInfo> trackInfo) {
		// 更新文字部分
		updateBusTrackInfoView(trackInfo.get(0));
		// 更新图形部分
		mBusLineGraph.updateBuses(trackInfo);
	}
	
	public void updateBusTrackInfoView(BusInfo info) {
		String target;
		if (info.getTarget() != null) {
			target = mBusLine.getStations().get(info.getTarget()).getStationName();
		} else {
			// A null target falls back to the line's last station with a terminal-station label;
			// this needs a line with at least one station.
			int count = mBusLine.getStations().size();
			target = mBusLine.getStations().get(count - 1).getStationName() + "(终点站)";
		}
		mTargetStationView.setText(target);
		mLeftStationView.setText(info.getLeftStation() + "站");
		if (info.getLeftDistance() != null) {
			String strDistance;
			// Distances above 1000 m are shown in kilometres with one decimal place, so 2500
			// becomes "2.5"; 1000 itself is still shown in metres.
			if (info.getLeftDistance() > 1000)
				strDistance = mNumberFormatter.format(info.getLeftDistance() / 1000.0f) + "公里";
			else
				strDistance = info.getLeftDistance() + "米";
			mLeftDistanceView.setText(strDistance);
		}
		if (info.getLeftTime() != null) {
			Integer time = info.getLeftTime();
			String strTime;
			// Seconds are split into minutes and leftover seconds: 135 gives 2 minutes 15 seconds,
			// 120 gives just 2 minutes, and 45 stays 45 seconds.
			if (time >= 60) {
				strTime = time / 60 + "分钟";
				if (time % 60 > 0)
					strTime += time%60 + "秒";
			} else {
				strTime = time.toString() + "秒";
			}
			mLeftTimeView.setText(strTime);
		}
		// A negative velocity state wins over the speed value. Otherwise the speed is multiplied
		// by 3.6, so 10 becomes "36.0 km/h", and zero or less shows the stopped text.
		if (info.getVelocityState() < 0) {
			mSpeedView.setText(getString(R.string.bus_low_speed));
		} else if (info.getVelocity() > 0){
			double kph = info.getVelocity() * 3.6;
			mSpeedView.setText(mNumberFormatter.format(kph) + " km/h");
		} else {
			mSpeedView.setText(getString(R.string.bus_run_stop));
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The repeating background is applied again on every focus change, once the panel has its
		// laid-out size.
		Utils.setRepeatingBackground(this, mTrackInfoPannel, R.drawable.stationlist_infobg, Utils.RepeatBGMode.X);
	}
}

/*
 * Shows the selected line on a map along with the user's position and live bus markers. onCreate
 * builds three overlays in order: the user's location, the line path, and the stations with get-on
 * and get-off indexes read from BusManager's station list. Location callbacks update one shared
 * LocationData, and track updates replace the bus overlay's data; both refresh the map afterward.
 * The map's pause, resume, save and destroy calls are forwarded from the activity's lifecycle.
 */
package com.syvezo.bus.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.syvezo.bus.R;
import com.syvezo.bus.model.BusInfo;
import com.syvezo.bus.model.BusLine;
import com.syvezo.bus.model.BusStation;
import com.syvezo.bus.utils.BusManager;
import com.syvezo.bus.utils.BusTracker;
import com.syvezo.bus.views.BusLineOverlay;
import com.syvezo.bus.views.BusMapOverlay;
import com.syvezo.common.utils.LocationManager;

import java.util.List;

public class BusTrackMapActivity extends Activity implements BusTracker.BusTrackInfoListener {
	private MapView mMapView = null;
	private MapController mMapController = null;
	private BusManager mBusMan;
	private LocationManager mLocMan;
	private BusMapOverlay mBusOverlay;
	private MyLocationOverlay mLocationOverlay;
	/**
	 * One instance is filled at start and then changed in place by every location callback.
	 */
	private LocationData mLocData = null;
	private MyLocationListener mMyLocationListener = new MyLocationListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bus_line_map);
		mBusMan = BusManager.getInstance();
		mBusMan.addBusTrackInfoListener(this);
		
		// 初始化标题
		BusLine line = mBusMan.getSelectedLine();
		TextView tvTitle = (TextView) findViewById(R.id.bus_line_title);
		tvTitle.setText(line.getLineName());
		
		// 初始化地图
		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapController = mMapView.getController();
		mMapController.setZoom(12);
		mMapView.setBuiltInZoomControls(true);

		// 初始化定位
		mLocMan = LocationManager.getInstance();
		mLocMan.registerLocationListener(mMyLocationListener);
		mLocData = new LocationData();
		// Seeds the overlay with the last known fix so a position can show before the first
		// callback arrives.
		if (mLocMan.getLastKnownLocation() != null) {
			BDLocation location = mLocMan.getLastKnownLocation();
			mLocData.latitude = location.getLatitude();
			mLocData.longitude = location.getLongitude();
			mLocData.accuracy = location.getRadius();
			mLocData.direction = location.getDerect();
		}
		mLocationOverlay = new MyLocationOverlay(mMapView);
		mLocationOverlay.setData(mLocData);
		mMapView.getOverlays().add(mLocationOverlay);
		mLocationOverlay.enableCompass();

		BusLineOverlay lineOverlay = new BusLineOverlay(this, mMapView);
		lineOverlay.setBusLine(line);
		mMapView.getOverlays().add(lineOverlay);

		List<BusStation> stations = line.getStations();
		int getOnStation = -1;
		int getOffStation = -1;
		// Index 0 is the get-on station and index 1 is the get-off station; each stays -1 when it
		// is missing.
		List<Integer> soiList = mBusMan.getSoiList();
		if (soiList.size() > 0)
			getOnStation = soiList.get(0);
		if (soiList.size() > 1)
			getOffStation = soiList.get(1);
		Drawable marker = getResources().getDrawable(R.drawable.sketch_busicon);
		mBusOverlay = new BusMapOverlay(this, mMapView, marker);
		mBusOverlay.setBusLineStations(stations, getOnStation, getOffStation);
		mMapView.getOverlays().add(mBusOverlay);
		// 刷新地图
		mMapView.refresh();
		mMapController.setCenter(mBusOverlay.getCenter());
	}
	
	@Override
	public void onBusTrackInfoUpdated(List<BusInfo> trackInfo) {
		// Each update replaces the overlay's bus data, and the refresh is needed for the new
		// markers to be drawn.
		mBusOverlay.setData(trackInfo);
		mMapView.refresh();
	}

	public void back(View v) {
		onBackPressed();
	}

	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Null fixes are ignored, so the last good position stays on the map.
			if (location == null)
				return;
			mLocData.latitude = location.getLatitude();
			mLocData.longitude = location.getLongitude();
			mLocData.accuracy = location.getRadius();
			mLocData.direction = location.getDerect();
			mLocationOverlay.setData(mLocData);
			mMapView.refresh();
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	@Override
	protected void onPause() {
		// MapView needs the activity's lifecycle forwarded to it, so each hook passes the call on.
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Both listeners are removed before the map is destroyed, so no callback can reach a
		// destroyed MapView.
		mBusMan.removeBusTrackInfoListener(this);
		mLocMan.unRegisterLocationListener(mMyLocationListener);
		mMapView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mMapView.onRestoreInstanceState(savedInstanceState);
	}
}

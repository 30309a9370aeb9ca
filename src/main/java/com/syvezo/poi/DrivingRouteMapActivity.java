/*
 * Shows a Baidu map centred on the device position and, when the "type" extra is TYPE_START_END,
 * asks BMapSearch for a driving route between coordinates from the intent and draws the result.
 * The LocationManager singleton sends position fixes to the inner MyLocationListener. That
 * listener updates the shared LocationData and the my-location overlay, and the first fix also
 * pans the map and switches the overlay to following mode. onDestroy detaches both listeners
 * before destroying the MapView, and the other lifecycle callbacks are forwarded to the MapView.
 */
package com.syvezo.poi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.RouteOverlay;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPlanNode;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.syvezo.common.utils.BMapSearch;
import com.syvezo.common.utils.LocationManager;
import com.syvezo.common.utils.Utils;

public class DrivingRouteMapActivity extends Activity implements
		BMapSearch.OnGetDrivingRouteListener {
	/**
	 * Values of the "type" intent extra read in onCreate; when the extra is missing it falls back
	 * to TYPE_START_END.
	 */
	public static final int TYPE_START_END = 1;
	public static final int TYPE_ROUTE = 2;

	private MapView mMapView = null;
	private MapController mMapController = null;
	/**
	 * One LocationData instance is shared by onCreate and the listener; it is changed in place and
	 * handed to the overlay again on each fix.
	 */
	private LocationData mLocData = null;
	private MyLocationOverlay mLocationOverlay;
	private LocationManager mLocMan;
	private BMapSearch mSearch;
	/**
	 * Kept in a field so that the same instance registered in onCreate can be unregistered in
	 * onDestroy.
	 */
	private MyLocationListener mMyLocationListener = new MyLocationListener();
	/**
	 * Cleared after the first fix reaches the listener, so only that fix animates the map and sets
	 * following mode.
	 */
	private boolean mIsFirstLoc = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_driving_route_map);

		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapController = mMapView.getController();
		mMapController.setZoom(17);
		mMapView.setBuiltInZoomControls(true);

		mLocMan = LocationManager.getInstance();
		mLocMan.registerLocationListener(mMyLocationListener);
		mLocData = new LocationData();
		// Seeds the overlay with the last known fix so the map is centred before any callback
		// arrives; degrees are scaled to microdegrees, e.g. 39.915 becomes 39915000.
		if (mLocMan.getLastKnownLocation() != null) {
			BDLocation location = mLocMan.getLastKnownLocation();
			mLocData.latitude = location.getLatitude();
			mLocData.longitude = location.getLongitude();
			mLocData.accuracy = location.getRadius();
			mLocData.direction = location.getDerect();
			mMapController
					.setCenter(new GeoPoint(
							(int) (mLocData.latitude * 1E6),
							(int) (mLocData.longitude * 1E6)));
		}
		mLocationOverlay = new MyLocationOverlay(mMapView);
		mLocationOverlay.setData(mLocData);
		mMapView.getOverlays().add(mLocationOverlay);
		mLocationOverlay.enableCompass();
		mMapView.refresh();

		TextView tvTitle = (TextView) findViewById(R.id.driving_route_title);
		Intent data = getIntent();
		switch (data.getIntExtra("type", TYPE_START_END)) {
		case TYPE_START_END:
			tvTitle.setText(data.getStringExtra("end_name"));

			// A missing coordinate extra defaults to 0, so the point lands at 0,0 rather than
			// failing.
			int startLatE6 = (int) (data.getDoubleExtra("start_lat", 0) * 1E6);
			int startLngE6 = (int) (data.getDoubleExtra("start_lng", 0) * 1E6);
			MKPlanNode start = new MKPlanNode();
			start.pt = new GeoPoint(startLatE6, startLngE6);

			MKPlanNode end = new MKPlanNode();
			int endLatE6 = (int) (data.getFloatExtra("end_lat", 0) * 1E6);
			int endLngE6 = (int) (data.getFloatExtra("end_lng", 0) * 1E6);
			end.pt = new GeoPoint(endLatE6, endLngE6);

			mSearch = BMapSearch.getInstance();
			// Registers this activity before the search starts so the route result is delivered to
			// onGetDrivingRouteResult.
			mSearch.setOnGetDrivingRouteListener(this);
			mSearch.drivingSearch(null, start, null, end);
			break;
		case TYPE_ROUTE:
			RouteOverlay routeOverlay = new RouteOverlay(this, mMapView);
			mMapView.getOverlays().add(routeOverlay);
			mMapView.refresh();
			break;
		default:
			break;
		}
	}

	/**
	 * 获取返回信息
	 */
	@Override
	public void onGetDrivingRouteResult(MKDrivingRouteResult result, int iError) {
		// Only a null result is treated as a failure and iError is not read; for a non-null result
		// only route 0 of plan 0 is drawn.
		if (result == null) {
			Utils.showShort(R.string.toast_map_search_no_result);
		} else {
			RouteOverlay routeOverlay = new RouteOverlay(this, mMapView);
			routeOverlay.setData(result.getPlan(0).getRoute(0));
			mMapView.getOverlays().add(routeOverlay);
			mMapView.refresh();
		}
	}

	/**
	 * 地图定位监听
	 * 
	 */
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;
			mLocData.latitude = location.getLatitude();
			mLocData.longitude = location.getLongitude();
			mLocData.accuracy = location.getRadius();
			mLocData.direction = location.getDerect();
			mLocationOverlay.setData(mLocData);
			mMapView.refresh();
			// The first fix pans to the position and turns on following mode; later fixes only
			// move the overlay.
			if (mIsFirstLoc == true) {
				mMapController.animateTo(new GeoPoint(
						(int) (mLocData.latitude * 1E6),
						(int) (mLocData.longitude * 1E6)));
				mLocationOverlay.setLocationMode(MyLocationOverlay.LocationMode.FOLLOWING);
			}
			mIsFirstLoc = false;
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	@Override
	protected void onDestroy() {
		// Detaches from the shared LocationManager and BMapSearch singletons before the map is
		// destroyed, so neither calls back into this activity afterwards.
		mLocMan.unRegisterLocationListener(mMyLocationListener);
		if (mSearch != null) {
			mSearch.setOnGetDrivingRouteListener(null);
		}
		mMapView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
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

	/**
	 * 返回操作
	 * 
	 * @param v
	 */
	public void back(View v) {
		// Follows the same path as the system back key.
		onBackPressed();
	}
}

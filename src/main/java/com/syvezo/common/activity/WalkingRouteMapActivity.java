/*
 * Shows the user's live position on a Baidu map and, when started with start and end coordinates,
 * requests a walking route between them and draws it. onCreate prepares the map and the location
 * overlay and registers a listener with the shared LocationManager. It then starts the search
 * through the shared BMapSearch with this activity as the callback, and the route comes back in
 * onGetWalkingRouteResult. One LocationData object is shared by onCreate and MyLocationListener,
 * which overwrites its fields on each fix. The activity forwards its lifecycle calls to the map
 * view and removes the location listener in onDestroy.
 */
package com.syvezo.common.activity;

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
import com.baidu.mapapi.search.MKPlanNode;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.syvezo.common.R;
import com.syvezo.common.utils.BMapSearch;
import com.syvezo.common.utils.LocationManager;
import com.syvezo.common.utils.Utils;

public class WalkingRouteMapActivity extends Activity implements BMapSearch.OnGetWalkingRouteListener {
	/**
	 * Values of the "type" intent extra; an intent without that extra is treated as
	 * TYPE_START_END.
	 */
	public static final int TYPE_START_END = 1;
	public static final int TYPE_ROUTE = 2;

	private BMapSearch mSearch;
	private MapView mMapView = null;
	private MapController mMapController = null;
	// 存放定位数据
	private LocationData mLocData = null;
	private LocationManager mLocMan;
	private MyLocationListener mMyLocationListener = new MyLocationListener();
	private MyLocationOverlay mLocationOverlay = null;
	/**
	 * Cleared after the first non-null fix, so the camera animates to the user only once.
	 */
	private boolean mIsFirstLoc = true;// 是否是第一次定位

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_walking_route_map);

		this.mMapView = (MapView) findViewById(R.id.bmapView);
		this.mMapController = mMapView.getController();
		mMapController.setZoom(17);
		mMapView.setBuiltInZoomControls(true);

		mLocMan = LocationManager.getInstance();
		// Stays registered until onDestroy; until then each fix reaches MyLocationListener, which
		// touches mMapView and mLocationOverlay.
		mLocMan.registerLocationListener(mMyLocationListener);

		mLocData = new LocationData();
		// 使用最近一次的定位结果
		if (mLocMan.getLastKnownLocation() != null) {
			BDLocation bdLoc = mLocMan.getLastKnownLocation();
			mLocData.latitude = bdLoc.getLatitude();
			mLocData.longitude = bdLoc.getLongitude();
			mLocData.accuracy = bdLoc.getRadius();
			mLocData.direction = bdLoc.getDerect();

			// GeoPoint takes integer microdegrees: 39.5 * 1e6 becomes 39500000, and the cast drops
			// any fraction of a microdegree.
			mMapController.setCenter(new GeoPoint((int) (mLocData.latitude * 1e6), (int) (mLocData.longitude * 1e6)));
		}

		mLocationOverlay = new MyLocationOverlay(mMapView);
		// 设置定位数据
		mLocationOverlay.setData(mLocData);
		mMapView.getOverlays().add(mLocationOverlay);
		mLocationOverlay.enableCompass();
		mMapView.refresh();

		TextView tvTitle = (TextView) findViewById(R.id.walking_route_title);

		Intent data = getIntent();
		int type = data.getIntExtra("type", TYPE_START_END);
		switch (type) {
		case TYPE_START_END:
			tvTitle.setText(data.getStringExtra("end_name"));
			// A missing coordinate extra defaults to 0.0, so a node built from missing extras
			// lands at the point (0, 0).
			double latBgn = data.getDoubleExtra("start_lat", .0);
			double lngBgn = data.getDoubleExtra("start_lng", .0);
			MKPlanNode stNode = new MKPlanNode();
			stNode.pt = new GeoPoint((int) (latBgn * 1e6), (int) (lngBgn * 1e6));
			MKPlanNode enNode = new MKPlanNode();
			double latEnd = data.getDoubleExtra("end_lat", .0);
			double lngEnd = data.getDoubleExtra("end_lng", .0);
			enNode.pt = new GeoPoint((int) (latEnd * 1e6), (int) (lngEnd * 1e6));

			mSearch = BMapSearch.getInstance();
			// Set before walkingSearch so that the search result is delivered to this activity's
			// onGetWalkingRouteResult.
			mSearch.setOnGetWalkingRouteListener(this);
			mSearch.walkingSearch(null, stNode, null, enNode);
			break;
		case TYPE_ROUTE:
			RouteOverlay routeOverlay = new RouteOverlay(this, mMapView);
			mMapView.getOverlays().add(routeOverlay);
			mMapView.refresh();
		}
	}

	@Override
	public void onGetWalkingRouteResult(MKWalkingRouteResult result, int iError) {
		// A null result shows a no-result toast; iError is not read on either branch.
		if (result != null) {
			RouteOverlay routeOverlay = new RouteOverlay(this, mMapView);
			// Draws only the first route of the first plan, and each result adds another overlay
			// without removing earlier ones.
			routeOverlay.setData(result.getPlan(0).getRoute(0));
			mMapView.getOverlays().add(routeOverlay);
			mMapView.refresh();
		} else {
			Utils.showShort(R.string.toast_map_search_no_result);
		}
	}

	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				mLocData.latitude = location.getLatitude();
				mLocData.longitude = location.getLongitude();
				// 如果不显示定位精度圈，将accuracy赋值为0即可
				mLocData.accuracy = location.getRadius();
				mLocData.direction = location.getDerect();
				// 更新定位数据
				mLocationOverlay.setData(mLocData);
				// 更新图层数据执行刷新后生效
				mMapView.refresh();

				// Only the first fix recentres the map and switches the overlay to FOLLOWING mode;
				// later fixes just update the overlay data.
				if (mIsFirstLoc) {
					mMapController.animateTo(new GeoPoint((int) (mLocData.latitude * 1e6),
							(int) (mLocData.longitude * 1e6)));
					// 跟随
					mLocationOverlay.setLocationMode(MyLocationOverlay.LocationMode.FOLLOWING);
				}
				mIsFirstLoc = false;
			}
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}

	}

	/**
	 * Public with a single View parameter, the signature an android:onClick layout attribute
	 * requires; it behaves like the back key.
	 */
	public void back(View v) {
		onBackPressed();
	}

	/**
	 * MapView生命周期函数 （必须在所在的Activity中同步实现）
	 */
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
	protected void onDestroy() {
		// Unregistered before the map is destroyed because the listener refreshes mMapView on
		// every fix.
		mLocMan.unRegisterLocationListener(mMyLocationListener);
		mMapView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The map writes its state into the same bundle after the activity's own state, and
		// onRestoreInstanceState reads it back from there.
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mMapView.onRestoreInstanceState(savedInstanceState);
	}

}

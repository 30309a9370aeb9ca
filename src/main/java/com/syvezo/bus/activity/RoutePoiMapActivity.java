/*
 * Shows a map centred on either the device's position or one passed-in point of interest, with a
 * live marker for the current location. onCreate seeds the location overlay from the
 * LocationManager singleton's last known fix. It then reads the "mylocation" and "poi" extras to
 * pick the title and to decide whether to add a POI marker and pan to it. Each later fix arrives
 * through the inner listener, which rewrites the shared LocationData, redraws the overlay and pans
 * to the user only on the first fix in my-location mode. The listener is registered in onCreate
 * and unregistered in onDestroy before the map is destroyed.
 */
package com.syvezo.bus.activity;

import android.app.Activity;
import android.content.Intent;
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
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.syvezo.bus.R;
import com.syvezo.common.model.PoiInfo;
import com.syvezo.common.utils.LocationManager;
import com.syvezo.common.views.PoiMapOverlay;

/**
 * A activity view show poi location and current location.
 */
public class RoutePoiMapActivity extends Activity {
	private MapView mMapView = null;
	private MapController mMapController = null;
	/**
	 * The same LocationData object is filled by onCreate and by the listener, and is handed to the
	 * overlay again after each update.
	 */
	private LocationData mLocData = null;
	
	private MyLocationOverlay mLocationOverlay;
	private LocationManager mLocMan;
	private PoiMapOverlay mPoiOverlay;
	
	private boolean mIsMyLocation;
	private PoiInfo mPoiInfo;

	private MyLocationListener mMyLocationListener = new MyLocationListener();
	/**
	 * Cleared after the first fix of any kind, so later fixes never re-pan the map, even if the
	 * user has scrolled away.
	 */
	private boolean mIsFirstLoc = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_poi_map);
		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapController = mMapView.getController();
		mMapController.setZoom(17.0F);
		mMapView.setBuiltInZoomControls(true);
		
		mLocMan = LocationManager.getInstance();
		mLocMan.registerLocationListener(mMyLocationListener);
		mLocData = new LocationData();

		if (mLocMan.getLastKnownLocation() != null) {
			BDLocation location = mLocMan.getLastKnownLocation();
			mLocData.latitude = location.getLatitude();
			mLocData.longitude = location.getLongitude();
			mLocData.accuracy = location.getRadius();
			mLocData.direction = location.getDerect();
			// GeoPoint takes integer microdegrees: a latitude of 31.2304 becomes 31230400, and the
			// cast drops any fraction that remains.
			mMapController.setCenter(new GeoPoint((int) (mLocData.latitude * 1e6), (int) (mLocData.longitude * 1e6)));
		}

		mLocationOverlay = new MyLocationOverlay(mMapView);
		mLocationOverlay.setData(mLocData);
		mMapView.getOverlays().add(mLocationOverlay);
		mLocationOverlay.enableCompass();
		
		Intent intent = getIntent();
		mIsMyLocation = intent.getBooleanExtra("mylocation", false);
		mPoiInfo = (PoiInfo) intent.getSerializableExtra("poi");
		
		TextView tvTitle = (TextView)findViewById(R.id.poi_title);
		if (mIsMyLocation) {
			tvTitle.setText(getString(R.string.my_location));
		} else {
			// With neither the flag nor a POI, the map stays at the last known fix, or unmoved if
			// there was none.
			if (mPoiInfo != null) {
				tvTitle.setText(mPoiInfo.getName());
				Drawable drawable = getResources().getDrawable(R.drawable.point);
				mPoiOverlay = new PoiMapOverlay(this, mMapView, drawable, null);
				mPoiOverlay.addPoiItem(mPoiInfo);
				mMapView.getOverlays().add(mPoiOverlay);
				
				// This runs after the centring on the last known fix above, so in POI mode the POI
				// ends up in view.
				mMapController.animateTo(new GeoPoint(mPoiInfo.getLatE6().intValue(), mPoiInfo.getLngE6().intValue()));
			}
		}
		findViewById(R.id.location_info).setVisibility(View.GONE);
		findViewById(R.id.poi_confirm_btn).setVisibility(View.GONE);
	}

	public void back(View view) {
		onBackPressed();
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
	protected void onDestroy() {
		// Unregistering first stops the shared LocationManager from delivering a fix that would
		// refresh a destroyed map view.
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

	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null fix is ignored, so the previous position stays on screen.
			if (location == null) {
				return;
			}

			mLocData.latitude = location.getLatitude();
			mLocData.longitude = location.getLongitude();
			mLocData.accuracy = location.getRadius();
			mLocData.direction = location.getDerect();
			mLocationOverlay.setData(mLocData);
			mMapView.refresh();

			// In POI mode this never pans, which keeps the point of interest centred.
			if (mIsMyLocation && mIsFirstLoc) {
				mMapController.animateTo(new GeoPoint((int) (mLocData.latitude * 1e6), (int) (mLocData.longitude * 1e6)));
			}
			mIsFirstLoc = false;
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {

		}
	}
}

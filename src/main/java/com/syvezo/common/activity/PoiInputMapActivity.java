/*
 * Lets the user pick a point on the map. Each tap replaces the selection, recentres the map and
 * starts a reverse geocode, whose result fills the address line. The selection is mPoint plus
 * mName, and mName stays null until an address arrives. Confirm returns the point as E6 integers
 * together with the name, or a generic label when no address came back. The map view follows the
 * activity's pause, resume and destroy.
 */
package com.syvezo.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.MKMapTouchListener;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.syvezo.common.R;
import com.syvezo.common.utils.BMapSearch;
import com.syvezo.common.utils.LocationManager;
import com.syvezo.common.utils.Utils;

/**
 * 在地图上选点：点击地图选定位置（初始为当前位置），显示其地址，确定后返回 name、latE6、lngE6。
 */
public class PoiInputMapActivity extends Activity implements MKMapTouchListener, BMapSearch.OnGetAddrListener {

	private MapView mMapView;
	private TextView mInfoView;
	private BMapSearch mSearch;

	private GeoPoint mPoint;
	private String mName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_poi_map);

		((TextView) findViewById(R.id.poi_title)).setText(R.string.poi_input_map_title);
		mInfoView = (TextView) findViewById(R.id.location_info);
		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapView.getController().setZoom(17);
		mMapView.setBuiltInZoomControls(true);
		mMapView.regMapTouchListner(this);

		// The shared search helper is given this activity as its address listener, so
		// reverse-geocode results arrive in onGetAddrResult.
		mSearch = BMapSearch.getInstance();
		mSearch.setOnGetAddrListener(this);

		findViewById(R.id.poi_confirm_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirm();
			}
		});

		// Seeds the selection with the last known fix. Degrees become E6 by multiplying by 1e6 and
		// truncating, e.g. 31.2345678 becomes 31234567. With no fix, nothing is selected until the
		// user taps.
		BDLocation location = LocationManager.getInstance().getLastKnownLocation();
		if (location != null) {
			onMapClick(new GeoPoint((int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6)));
		}
	}

	@Override
	public void onMapClick(GeoPoint point) {
		mPoint = point;
		// Drops the previous address, so a confirm before the new lookup finishes cannot pair the
		// old name with the new point.
		mName = null;
		mMapView.getController().animateTo(point);
		mInfoView.setText(R.string.poi_input_map_hint);
		mSearch.reverseGeocode(point);
	}

	@Override
	public void onMapDoubleClick(GeoPoint point) {
	}

	@Override
	public void onMapLongClick(GeoPoint point) {
	}

	@Override
	public void onGetAddrResult(MKAddrInfo res, int error) {
		// A null result or a nonzero error leaves mName null, and confirm then falls back to the
		// generic point label.
		if (res != null && error == 0) {
			mName = res.strAddr;
			mInfoView.setText(mName);
		} else {
			Utils.showShort(R.string.toast_map_search_no_result);
		}
	}

	private void confirm() {
		// Nothing chosen yet, so the hint is repeated and the screen stays open.
		if (mPoint == null) {
			Utils.showShort(R.string.poi_input_map_hint);
			return;
		}
		Intent data = new Intent();
		data.putExtra("name", mName != null ? mName : getString(R.string.poi_input_map_point));
		data.putExtra("latE6", mPoint.getLatitudeE6());
		data.putExtra("lngE6", mPoint.getLongitudeE6());
		setResult(RESULT_OK, data);
		finish();
	}

	public void back(View v) {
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
		mMapView.destroy();
		super.onDestroy();
	}
}

/*
 * Shows a route's coaches on a Baidu map along with the user's own position. While resumed, the
 * activity posts itself as a Runnable on mHandler. Each run queries positions for the bus_id extra
 * and reschedules itself ten seconds later, and onPause removes the pending run. Each response is
 * converted from GPS to Baidu coordinates and replaces every marker in the coach overlay. A
 * location listener, registered in onCreate and removed in onDestroy, updates the own-position
 * overlay and moves the map to the first fix.
 */
package com.syvezo.coach;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.LocationManager;
import com.syvezo.common.utils.TransformGps;

import java.text.DecimalFormat;
import java.util.List;

public class CoachPositionMapActivity extends Activity implements Runnable {

	/**
	 * 10 * 1000 ms, so coach positions are queried every 10 seconds while the screen is resumed.
	 */
	private static final long COACH_POSITION_REFRESH_INTERVAL = 10 * 1000;// 10s
																			// 刷新间隔

	// 地图控件
	private MapView mMapView = null;
	private MapController mMapController = null;
	private LocationData mLocData = null;
	private MyLocationListener mMyLocationListener = new MyLocationListener();// 定位数据监听器
	/**
	 * Stays true until the listener gets its first non-null fix.
	 */
	private boolean mIsFirstLoc = true; // 是否第一次地位
	private CoachOverlay mBusOverlay = null;
	private LocationManager mLocMan;
	private MyLocationOverlay mLocationOverlay;
	private String mBusId;
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coach_position_map);
		// Made on the main thread in onCreate, so run, and the map refresh it triggers, execute
		// there.
		mHandler = new Handler();
		// 初始化基本数据
		Intent intent = getIntent();
		mBusId = intent.getStringExtra("bus_id");
		String routeName = intent.getStringExtra("route_name");
		// 设置界面标题
		TextView title = (TextView) findViewById(R.id.coach_map_title);
		title.setText(routeName);
		// 初始化地图操作
		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapController = mMapView.getController();
		mMapController.setZoom(17);
		mMapView.setBuiltInZoomControls(true); // 设置启用内置的缩放控件

		// 初始化当前定位及位置
		mLocMan = LocationManager.getInstance();
		mLocMan.registerLocationListener(mMyLocationListener);

		mLocData = new LocationData();
		// The map starts at the last known fix; without one, it keeps its default center and the
		// location overlay gets empty data.
		if (mLocMan.getLastKnownLocation() != null) {
			BDLocation location = mLocMan.getLastKnownLocation();
			mLocData.latitude = location.getLatitude();
			mLocData.longitude = location.getLongitude();
			mLocData.accuracy = location.getRadius();
			mLocData.direction = location.getDerect();
			// GeoPoint takes integer microdegrees: 28.1 degrees becomes 28100000, and the cast
			// truncates any remainder.
			mMapController.setCenter(new GeoPoint((int) (mLocData.latitude * 1e6), (int) (mLocData.longitude * 1e6)));
		}

		// 定位层
		mLocationOverlay = new MyLocationOverlay(mMapView);
		mLocationOverlay.setData(mLocData);
		mMapView.getOverlays().add(mLocationOverlay);
		mLocationOverlay.enableCompass();

		// 汽车位置图层
		Resources res = getResources();
		Drawable busMarker = res.getDrawable(R.drawable.busicon);
		mBusOverlay = new CoachOverlay(this, busMarker);
		mMapView.getOverlays().add(mBusOverlay);
		mMapView.refresh();
	}

	private void startMonitor() {
		// The first query runs as soon as the handler processes it, with no initial delay.
		mHandler.post(this);
	}

	private void stopMonitor() {
		// Removing the pending run ends the polling loop; a query already sent can still call back
		// and update the markers.
		mHandler.removeCallbacks(this);
	}

	@Override
	public void run() {
		// 轮询获取公交实时位置信息
		getCoachPositionInfo();
		// The next run is scheduled when the query is sent, not when it returns, so requests stay
		// 10 s apart whatever the response time.
		mHandler.postDelayed(this, COACH_POSITION_REFRESH_INTERVAL);
	}

	/**
	 * 获取公交车实时位置信息
	 */
	private void getCoachPositionInfo() {
		CoachManager.queryCoachPosition(mBusId, new AsyncCallbackHandler() {

			@Override
			public void onSuccess(int requestCode, Object result) {
				// The unchecked cast relies on CoachManager asking for a List<CoachPosition> for
				// this query.
				List<CoachPosition> coachList = (List<CoachPosition>) result;
				// Coordinates are converted in place before markers are built from them.
				transBusGPS(coachList);
				mBusOverlay.setData(coachList);
				mMapView.refresh();
			}

			// Failures are ignored: markers keep their last positions and polling continues.
			@Override
			public void onFailure(int requestCode, String error) {

			}
		});
	}

	/**
	 * 将array中的bus实时坐标由wgps84坐标转换为百度坐标
	 * 
	 * @param array
	 *            bus array
	 */
	private void transBusGPS(List<CoachPosition> array) {
		// Each element is changed in place; loc[0] holds latitude and loc[1] holds longitude.
		for (CoachPosition bus : array) {
			double[] loc = TransformGps.fromGPSToBaidu(bus.getLat(),
					bus.getLng());
			bus.setLat(loc[0]);
			bus.setLng(loc[1]);
		}

	}

	public void back(View v) {
		onBackPressed();
	}

	@Override
	protected void onPause() {
		stopMonitor();
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		startMonitor();
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Unregistering stops fixes from reaching the overlay and map once they are destroyed.
		mLocMan.unRegisterLocationListener(mMyLocationListener);
		mMapView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The map view saves its own state into the same bundle, and onRestoreInstanceState reads
		// it back.
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mMapView.onRestoreInstanceState(savedInstanceState);
	}

	/****** inner classes ********/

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
				// 此处可以设置 locData的方向信息, 如果定位 SDK 未返回方向信息，用户可以自己实现罗盘功能添加方向信息。
				mLocData.direction = location.getDerect();
				// 更新定位数据
				mLocationOverlay.setData(mLocData);
				// 更新图层数据执行刷新后生效
				mMapView.refresh();
				// 是否首次定位,如果是则移动到定位位置
				if (mIsFirstLoc) {
					// Only the first fix moves the map and turns on following mode; later fixes
					// just update the overlay data.
					mMapController.animateTo(new GeoPoint((int) (mLocData.latitude * 1e6), (int) (mLocData.longitude * 1e6)));
					mLocationOverlay.setLocationMode(MyLocationOverlay.LocationMode.FOLLOWING);
				}
				// Cleared after any non-null fix, so later fixes never animate the map.
				mIsFirstLoc = false;
			}
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	class CoachOverlay extends ItemizedOverlay<OverlayItem> {

		private PopupOverlay pop = null;// 覆盖物弹出泡泡
		private View mPopView = null;
		private TextView mPopText = null;
		private DecimalFormat mSpeedFormatter = new DecimalFormat("0.0");

		public CoachOverlay(Context context, Drawable defaultMarker) {
			// Uses the activity's mMapView, so the map view must be found before the overlay is
			// built, as onCreate does.
			super(defaultMarker, mMapView);
			mPopView = LayoutInflater.from(context).inflate(R.layout.popview,
					null);
			mPopText = (TextView) mPopView.findViewById(R.id.pop_label);
			// Clicks on the popup itself do nothing.
			pop = new PopupOverlay(mMapView, new PopupClickListener() {
				@Override
				public void onClickedPopup(int index) {
				}
			});
		}

		public void setData(List<CoachPosition> coachList) {
			// All markers are removed first, so only the latest response is shown and a coach
			// missing from it disappears.
			removeAll();
			for (CoachPosition ci : coachList) {
				GeoPoint pt = new GeoPoint((int) (ci.getLat() * 1e6),
						(int) (ci.getLng() * 1e6));
				// The 3.6 factor turns metres per second into km/h: 12.5 gives "45.0", then "45.0
				// km/h".
				String speed = mSpeedFormatter.format(ci.getVelocity() * 3.6);
				speed = speed + " km/h";
				// The title shows the bus ID and speed for the popup; the snippet holds the bus ID
				// alone.
				OverlayItem oi = new OverlayItem(pt, ci.getBusId() + " "
						+ speed, ci.getBusId());
				addItem(oi);
			}

		}

		@Override
		public boolean onTap(int index) {
			OverlayItem item = getItem(index);
			mPopText.setText(item.getTitle());
			// Shows the tapped marker's title in the popup at its point, offset by 5.
			pop.showPopup(mPopView, item.getPoint(), 5);
			return true;
		}

		@Override
		public boolean onTap(GeoPoint pt, MapView mapView) {
			if (pop != null) {
				pop.hidePop();
				mapView.removeView(mPopView);
			}
			return false;
		}

	}
}

/*
 * Draws the transit plan selected in BusManager on a Baidu map at zoom level 15 and centers the
 * map where the plan starts; the plan has to be chosen before this screen opens.
 */
package com.syvezo.bus.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.TransitOverlay;
import com.baidu.mapapi.search.MKTransitRoutePlan;
import com.syvezo.bus.R;
import com.syvezo.bus.utils.BusManager;

/**
 * 在地图上显示百度换乘方案（BusRouteResultActivity 选中的 MKTransitRoutePlan）。
 */
public class BusRoutePlanMapActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bus_route_plan_map);

		MapView mapView = (MapView) findViewById(R.id.bmapView);
		MapController mapController = mapView.getController();
		mapController.setZoom(15);
		mapView.setBuiltInZoomControls(true);

		// The plan is read once at creation, so later selections do not change this map.
		MKTransitRoutePlan plan = BusManager.getInstance().getSelectedRoutePlan();
		TransitOverlay overlay = new TransitOverlay(this, mapView);
		overlay.setData(plan);
		mapView.getOverlays().add(overlay);
		// The refresh redraws the map so that the overlay just added appears.
		mapView.refresh();
		// 以方案起点为中心
		mapController.setCenter(plan.getRoute(0).getStart());
	}

	public void back(View v) {
		onBackPressed();
	}
}

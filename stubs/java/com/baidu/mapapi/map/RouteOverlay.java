package com.baidu.mapapi.map;

import android.app.Activity;

import com.baidu.mapapi.search.MKRoute;

/**
 * Stand-in for the Baidu Map SDK 2.x RouteOverlay (not the real SDK): draws nothing, keeps the
 * route it is given.
 */
public class RouteOverlay extends Overlay {
	private MKRoute mRoute;

	public RouteOverlay(Activity activity, MapView mapView) {
	}

	public void setData(MKRoute route) {
		mRoute = route;
	}

	public MKRoute getRoute() {
		return mRoute;
	}
}

package com.baidu.mapapi.map;

import android.app.Activity;

import com.baidu.mapapi.search.MKTransitRoutePlan;

/**
 * Stand-in for the Baidu Map SDK 2.x TransitOverlay (not the real SDK): draws nothing, keeps the
 * transit plan it is given.
 */
public class TransitOverlay extends Overlay {
	private MKTransitRoutePlan mPlan;

	public TransitOverlay(Activity activity, MapView mapView) {
	}

	public void setData(MKTransitRoutePlan plan) {
		mPlan = plan;
	}

	public MKTransitRoutePlan getPlan() {
		return mPlan;
	}
}

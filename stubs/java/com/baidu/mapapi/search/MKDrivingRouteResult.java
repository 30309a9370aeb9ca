package com.baidu.mapapi.search;

import java.util.List;

/**
 * Stand-in for the Baidu Map SDK 2.x MKDrivingRouteResult (not the real SDK): the driving plans
 * found by the MKSearch stand-in.
 */
public class MKDrivingRouteResult {
	private final List<MKRoutePlan> mPlans;

	MKDrivingRouteResult(List<MKRoutePlan> plans) {
		mPlans = plans;
	}

	public int getNumPlan() {
		return mPlans.size();
	}

	public MKRoutePlan getPlan(int index) {
		return mPlans.get(index);
	}
}

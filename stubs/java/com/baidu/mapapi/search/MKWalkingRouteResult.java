package com.baidu.mapapi.search;

import java.util.List;

/**
 * Stand-in for the Baidu Map SDK 2.x MKWalkingRouteResult (not the real SDK): the walking plans
 * found by the MKSearch stand-in.
 */
public class MKWalkingRouteResult {
	private final List<MKRoutePlan> mPlans;

	MKWalkingRouteResult(List<MKRoutePlan> plans) {
		mPlans = plans;
	}

	public int getNumPlan() {
		return mPlans.size();
	}

	public MKRoutePlan getPlan(int index) {
		return mPlans.get(index);
	}
}

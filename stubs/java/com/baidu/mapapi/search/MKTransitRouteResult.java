package com.baidu.mapapi.search;

import java.util.List;

/**
 * Stand-in for the Baidu Map SDK 2.x MKTransitRouteResult (not the real SDK): the transit plans
 * found by the MKSearch stand-in.
 */
public class MKTransitRouteResult {
	private final List<MKTransitRoutePlan> mPlans;

	MKTransitRouteResult(List<MKTransitRoutePlan> plans) {
		mPlans = plans;
	}

	public int getNumPlan() {
		return mPlans.size();
	}

	public MKTransitRoutePlan getPlan(int index) {
		return mPlans.get(index);
	}
}

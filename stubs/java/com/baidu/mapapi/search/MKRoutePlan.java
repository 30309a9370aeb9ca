package com.baidu.mapapi.search;

import java.util.List;

/**
 * Stand-in for the Baidu Map SDK 2.x MKRoutePlan (not the real SDK): a walking or driving plan,
 * its routes in order.
 */
public class MKRoutePlan {
	private final List<MKRoute> mRoutes;

	MKRoutePlan(List<MKRoute> routes) {
		mRoutes = routes;
	}

	public MKRoute getRoute(int index) {
		return mRoutes.get(index);
	}
}

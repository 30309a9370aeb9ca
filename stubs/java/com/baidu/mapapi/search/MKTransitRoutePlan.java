package com.baidu.mapapi.search;

import java.util.List;

/**
 * Stand-in for the Baidu Map SDK 2.x MKTransitRoutePlan (not the real SDK): a transit plan, its
 * walking/driving routes, the rides (lines) between them and its distance (m). Route i leads to
 * line i; routes past the lines lead to the end.
 */
public class MKTransitRoutePlan {
	private final List<MKRoute> mRoutes;
	private final List<MKLine> mLines;
	private final int mDistance;

	MKTransitRoutePlan(List<MKRoute> routes, List<MKLine> lines, int distance) {
		mRoutes = routes;
		mLines = lines;
		mDistance = distance;
	}

	public int getNumRoute() {
		return mRoutes.size();
	}

	public MKRoute getRoute(int index) {
		return mRoutes.get(index);
	}

	public int getNumLines() {
		return mLines.size();
	}

	public MKLine getLine(int index) {
		return mLines.get(index);
	}

	public int getDistance() {
		return mDistance;
	}
}

package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Stand-in for the Baidu Map SDK 2.x MKRoute (not the real SDK): one leg of a plan of the MKSearch
 * stand-in, a direct segment from start to end with its straight-line distance (m) and a time (s)
 * at the speed of its type (1 driving, 2 walking).
 */
public class MKRoute {
	private final int mRouteType;
	private final GeoPoint mStart;
	private final GeoPoint mEnd;
	private final int mDistance;
	private final int mTime;

	MKRoute(int routeType, GeoPoint start, GeoPoint end, int distance, int time) {
		mRouteType = routeType;
		mStart = start;
		mEnd = end;
		mDistance = distance;
		mTime = time;
	}

	public int getRouteType() {
		return mRouteType;
	}

	public int getDistance() {
		return mDistance;
	}

	public int getTime() {
		return mTime;
	}

	public GeoPoint getStart() {
		return mStart;
	}

	public GeoPoint getEnd() {
		return mEnd;
	}
}

package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Stand-in for the Baidu Map SDK 2.x Geometry (not the real SDK): keeps a polyline or a circle
 * (centre and radius in metres).
 */
public class Geometry {
	private GeoPoint[] mPoints;
	private int mRadius;

	public void setPolyLine(GeoPoint[] points) {
		mPoints = points;
		mRadius = 0;
	}

	public void setCircle(GeoPoint center, int radius) {
		mPoints = new GeoPoint[] { center };
		mRadius = radius;
	}

	/** The polyline's points, or the circle's centre alone. */
	public GeoPoint[] getPoints() {
		return mPoints;
	}

	public int getRadius() {
		return mRadius;
	}
}

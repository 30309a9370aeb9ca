package com.baidu.platform.comapi.basestruct;

/**
 * Stand-in for the Baidu Map SDK 2.x GeoPoint (not the real SDK): a point in BD-09
 * coordinates, held as latitude and longitude in microdegrees (degrees x 1e6).
 */
public class GeoPoint {
	private int mLatE6;
	private int mLngE6;

	public GeoPoint(int latE6, int lngE6) {
		mLatE6 = latE6;
		mLngE6 = lngE6;
	}

	public int getLatitudeE6() {
		return mLatE6;
	}

	public int getLongitudeE6() {
		return mLngE6;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof GeoPoint)) {
			return false;
		}
		GeoPoint p = (GeoPoint) o;
		return p.mLatE6 == mLatE6 && p.mLngE6 == mLngE6;
	}

	@Override
	public int hashCode() {
		return mLatE6 * 31 + mLngE6;
	}

	@Override
	public String toString() {
		return "GeoPoint: Latitude: " + mLatE6 + ", Longitude: " + mLngE6;
	}
}

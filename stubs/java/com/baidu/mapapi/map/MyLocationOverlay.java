package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu Map SDK 2.x MyLocationOverlay (not the real SDK): draws nothing, keeps
 * the location data, compass flag and location mode it is given.
 */
public class MyLocationOverlay extends Overlay {
	public enum LocationMode {
		NORMAL, FOLLOWING
	}

	private LocationData mData;
	private boolean mCompass;
	private LocationMode mMode = LocationMode.NORMAL;

	public MyLocationOverlay(MapView mapView) {
	}

	public void setData(LocationData data) {
		mData = data;
	}

	public void enableCompass() {
		mCompass = true;
	}

	public void setLocationMode(LocationMode mode) {
		mMode = mode;
	}
}

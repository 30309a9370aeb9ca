package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Stand-in for the Baidu Map SDK 2.x MKMapTouchListener (not the real SDK): map touch callbacks,
 * registered with MapView.regMapTouchListner; the stand-in map has no touches to report.
 */
public interface MKMapTouchListener {
	void onMapClick(GeoPoint point);

	void onMapDoubleClick(GeoPoint point);

	void onMapLongClick(GeoPoint point);
}

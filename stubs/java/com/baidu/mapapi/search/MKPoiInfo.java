package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Stand-in for the Baidu Map SDK 2.x MKPoiInfo (not the real SDK): one place of a search result.
 * ePoiType: 0 a place, 1 a bus stop, 2 a bus line, 3 a subway station, 4 a subway line.
 */
public class MKPoiInfo {
	public String uid;
	public String name;
	public String address;
	public String city;
	public int ePoiType;
	public GeoPoint pt;
}

package com.baidu.mapapi.search;

import java.util.ArrayList;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Stand-in for the Baidu Map SDK 2.x MKAddrInfo (not the real SDK): a reverse-geocode result of
 * the MKSearch stand-in (type 1), with the queried point, the address of the nearest place of
 * the data set and the places near the point.
 */
public class MKAddrInfo {
	public int type;
	public GeoPoint geoPt;
	public String strAddr;
	public MKGeocoderAddressComponent addressComponents;
	public ArrayList<MKPoiInfo> poiList;
}

package com.baidu.mapapi.search;

import java.util.ArrayList;

/**
 * Stand-in for the Baidu Map SDK 2.x MKPoiResult (not the real SDK): the places found by a POI
 * search of the MKSearch stand-in.
 */
public class MKPoiResult {
	private final ArrayList<MKPoiInfo> mPois;

	MKPoiResult(ArrayList<MKPoiInfo> pois) {
		mPois = pois;
	}

	public int getCurrentNumPois() {
		return mPois.size();
	}

	public ArrayList<MKPoiInfo> getAllPoi() {
		return mPois;
	}
}

package com.baidu.mapapi.search;

/**
 * Stand-in for the Baidu Map SDK 2.x MKLine (not the real SDK): a ride of a transit plan (type 0
 * bus, 1 subway). The MKSearch stand-in plans no rides, so it builds none.
 */
public class MKLine {
	private final String mTitle;
	private final MKPoiInfo mGetOnStop;
	private final MKPoiInfo mGetOffStop;
	private final int mNumViaStops;
	private final int mType;

	MKLine(String title, MKPoiInfo getOnStop, MKPoiInfo getOffStop, int numViaStops, int type) {
		mTitle = title;
		mGetOnStop = getOnStop;
		mGetOffStop = getOffStop;
		mNumViaStops = numViaStops;
		mType = type;
	}

	public String getTitle() {
		return mTitle;
	}

	public MKPoiInfo getGetOnStop() {
		return mGetOnStop;
	}

	public MKPoiInfo getGetOffStop() {
		return mGetOffStop;
	}

	public int getNumViaStops() {
		return mNumViaStops;
	}

	public int getType() {
		return mType;
	}
}

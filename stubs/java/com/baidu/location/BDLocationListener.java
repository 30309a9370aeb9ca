package com.baidu.location;

/**
 * Stand-in for the Baidu Location SDK's BDLocationListener (not the real SDK): receives the
 * fixes that the LocationClient stand-in reports.
 */
public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation poiLocation);
}

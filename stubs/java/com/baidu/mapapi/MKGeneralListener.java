package com.baidu.mapapi;

/**
 * Stand-in for the Baidu Map SDK 2.x MKGeneralListener (not the real SDK): the network and key
 * state callbacks given to BMapManager.init; the stand-in never calls them.
 */
public interface MKGeneralListener {
	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}

package com.baidu.navisdk.comapi.mapcontrol;

/**
 * Stand-in for the Baidu Navi SDK's BNMapController (not the real SDK): controls the navi map's
 * renderer, which is not rebuilt, so every call is accepted and does nothing.
 */
public class BNMapController {
	private static BNMapController sInstance;

	public static synchronized BNMapController getInstance() {
		if (sInstance == null) {
			sInstance = new BNMapController();
		}
		return sInstance;
	}

	public void setLevel(int level) {
	}

	public void setLayerMode(int mode) {
	}

	public void resetCompassPosition(int x, int y, int unused) {
	}

	public void locateWithAnimation(int lngE5, int latE5) {
	}

	public void onPause() {
	}

	public void onResume() {
	}
}

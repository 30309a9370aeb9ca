package com.baidu.navisdk;

import android.app.Activity;

import com.baidu.nplatform.comapi.map.MapGLSurfaceView;

/**
 * Stand-in for the Baidu Navi SDK's BaiduNaviManager (not the real SDK): initialises the route
 * engine (BNRoutePlaner plans only after initEngine) and hands out the navi map view, a plain view
 * that draws nothing.
 */
public class BaiduNaviManager {
	private static BaiduNaviManager sInstance;
	private boolean mEngineInited;

	public static synchronized BaiduNaviManager getInstance() {
		if (sInstance == null) {
			sInstance = new BaiduNaviManager();
		}
		return sInstance;
	}

	public void initEngine(Activity activity) {
		mEngineInited = true;
	}

	public boolean isEngineInited() {
		return mEngineInited;
	}

	public MapGLSurfaceView createNMapView(Activity activity) {
		return new MapGLSurfaceView(activity);
	}

	public void destroyNMapView() {
	}
}

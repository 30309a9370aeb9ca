package com.baidu.mapapi;

import android.content.Context;

/**
 * Stand-in for the Baidu Map SDK 2.x BMapManager (not the real SDK): no engine is started;
 * init/start/stop/destroy only keep the state and succeed.
 */
public class BMapManager {
	private String mKey;
	private MKGeneralListener mListener;
	private boolean mInited;
	private boolean mStarted;

	public BMapManager(Context context) {
	}

	/**
	 * Any key, even null, passes; the SDK reports a bad key through onGetPermissionState.
	 */
	public boolean init(String key, MKGeneralListener listener) {
		mKey = key;
		mListener = listener;
		mInited = true;
		return true;
	}

	public boolean start() {
		mStarted = true;
		return true;
	}

	public boolean stop() {
		mStarted = false;
		return true;
	}

	public void destroy() {
		mStarted = false;
		mInited = false;
	}

	public boolean isInited() {
		return mInited;
	}
}

package com.baidu.navisdk.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Baidu Navi SDK's NaviDataEngine (not the real SDK): the engine's models by
 * name, e.g. "RoutePlanModel" stored by the BNRoutePlaner stand-in.
 */
public class NaviDataEngine {
	private static NaviDataEngine sInstance;
	private final Map<String, Object> mModels = new HashMap<String, Object>();

	public static synchronized NaviDataEngine getInstance() {
		if (sInstance == null) {
			sInstance = new NaviDataEngine();
		}
		return sInstance;
	}

	public Object getModel(String name) {
		return mModels.get(name);
	}

	public void putModel(String name, Object model) {
		mModels.put(name, model);
	}
}

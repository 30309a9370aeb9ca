package com.baidu.navisdk.model.datastruct;

/**
 * Stand-in for the Baidu Navi SDK's RoutePlanNode (not the real SDK): a point of a route plan,
 * given in degrees x 1e5 and read back in degrees x 1e6, with its name.
 */
public class RoutePlanNode {
	private final int mLatE5;
	private final int mLngE5;
	private final String mName;

	public RoutePlanNode(int latE5, int lngE5, int type, String name, String description) {
		mLatE5 = latE5;
		mLngE5 = lngE5;
		mName = name;
	}

	public int getLatitudeE6() {
		return mLatE5 * 10;
	}

	public int getLongitudeE6() {
		return mLngE5 * 10;
	}

	public String getName() {
		return mName;
	}
}

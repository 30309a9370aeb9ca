package com.baidu.location;

/**
 * Stand-in for the Baidu Location SDK's BDLocation (not the real SDK): one fix reported by the
 * LocationClient stand-in, with position (BD-09 degrees), accuracy radius, direction and the
 * province, city and address of the nearest entry of the stand-in POI data set.
 */
public class BDLocation {
	double mLatitude;
	double mLongitude;
	float mRadius;
	float mDirection;
	/**
	 * The fields have no setters here, unlike the SDK's BDLocation.
	 */
	String mProvince;
	String mCity;
	String mAddrStr;

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public float getRadius() {
		return mRadius;
	}

	/** The SDK spells it so. */
	public float getDerect() {
		return mDirection;
	}

	public String getProvince() {
		return mProvince;
	}

	public String getCity() {
		return mCity;
	}

	public String getAddrStr() {
		return mAddrStr;
	}
}

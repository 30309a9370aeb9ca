/*
 * Converts coordinates among WGS-84, GCJ-02 and BD-09. WGS-84 to BD-09 passes through GCJ-02, and
 * the reverse goes BD-09, then GCJ-02, then WGS-84. Every result is a new two-element array with
 * latitude first. The GCJ-02 offset comes from delta, which evaluates polynomial-plus-sine terms
 * relative to a reference point and scales them into degrees.
 */
package com.syvezo.common.utils;

/**
 * 坐标系转换：GPS(WGS-84)、火星坐标(GCJ-02)、百度坐标(BD-09)。结果 [0]=纬度, [1]=经度
 */
public class TransformGps {

	private static final double PI = Math.PI;
	/**
	 * Used only as the frequency of the small sine and cosine corrections in the BD-09
	 * conversions.
	 */
	private static final double X_PI = PI * 3000.0 / 180.0;
	private static final double A = 6378245.0;
	private static final double EE = 0.00669342162296594323;

	public static double[] fromGPSToBaidu(double lat, double lng) {
		double[] mars = fromGPSToMars(lat, lng);
		return fromMarsToBaidu(mars[0], mars[1]);
	}

	public static double[] fromBaiduToGPS(double lat, double lng) {
		double[] mars = fromBaiduToMars(lat, lng);
		return fromMarsToGPS(mars[0], mars[1]);
	}

	public static double[] fromMarsToBaidu(double lat, double lng) {
		// Treats (lng, lat) as a plane vector. z is its length nudged by a latitude term and theta
		// its angle nudged by a longitude term. The result is then shifted by 0.006 in latitude
		// and 0.0065 in longitude.
		double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
		double theta = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * X_PI);
		return new double[] { z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065 };
	}

	public static double[] fromBaiduToMars(double lat, double lng) {
		// Removes the fixed 0.0065 and 0.006 shift first, then reverses the radius and angle
		// nudges, evaluated at the shifted point. The round trip with fromMarsToBaidu is therefore
		// close but not bit-exact.
		double x = lng - 0.0065, y = lat - 0.006;
		double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
		double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
		return new double[] { z * Math.sin(theta), z * Math.cos(theta) };
	}

	private static double[] fromGPSToMars(double lat, double lng) {
		double[] d = delta(lat, lng);
		return new double[] { lat + d[0], lng + d[1] };
	}

	private static double[] fromMarsToGPS(double lat, double lng) {
		double[] d = delta(lat, lng);
		// delta is evaluated at the given GCJ-02 point, because the WGS-84 point is not yet known,
		// so this inverse is approximate.
		return new double[] { lat - d[0], lng - d[1] };
	}

	/** GCJ-02 相对 WGS-84 的偏移 */
	private static double[] delta(double lat, double lng) {
		// Both terms take longitude minus 105 as x and latitude minus 35 as y.
		double dLat = transformLat(lng - 105.0, lat - 35.0);
		double dLng = transformLng(lng - 105.0, lat - 35.0);
		double radLat = lat / 180.0 * PI;
		double magic = Math.sin(radLat);
		magic = 1 - EE * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		// Converts the raw offsets into degrees. dLat is divided by a latitude-dependent radius
		// built from A and EE, and dLng also by cos(latitude), so the same raw value moves
		// longitude further at higher latitudes.
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * PI);
		dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * PI);
		return new double[] { dLat, dLng };
	}

	/**
	 * x and y are the offsets from the reference longitude and latitude; the return value is
	 * unscaled and becomes degrees only in delta.
	 */
	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * PI) + 40.0 * Math.sin(y / 3.0 * PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * PI) + 320 * Math.sin(y * PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLng(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * PI) + 40.0 * Math.sin(x / 3.0 * PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * PI) + 300.0 * Math.sin(x / 30.0 * PI)) * 2.0 / 3.0;
		return ret;
	}
}

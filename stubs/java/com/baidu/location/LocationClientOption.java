package com.baidu.location;

/**
 * Stand-in for the Baidu Location SDK's LocationClientOption (not the real SDK): keeps the
 * options; the LocationClient stand-in uses the scan span.
 */
public class LocationClientOption {
	public enum LocationMode {
		Hight_Accuracy
	}

	private LocationMode mLocationMode = LocationMode.Hight_Accuracy;
	private String mCoorType;
	private int mScanSpan;
	private boolean mIsNeedAddress;
	private boolean mNeedDeviceDirect;

	public void setLocationMode(LocationMode mode) {
		mLocationMode = mode;
	}

	/**
	 * Kept but never read; fixes stay in the property's degrees, unlike the SDK.
	 */
	public void setCoorType(String coorType) {
		mCoorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		mScanSpan = scanSpan;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		mIsNeedAddress = isNeedAddress;
	}

	public void setNeedDeviceDirect(boolean needDeviceDirect) {
		mNeedDeviceDirect = needDeviceDirect;
	}

	int getScanSpan() {
		return mScanSpan;
	}
}

/*
 * Holds one taxi's position, plate and device number. The coordinate setters let a caller
 * overwrite the received values in place, while the plate and device number stay read-only.
 */
package com.syvezo.taxi.passenger.domain;

/**
 * 出租车位置状态：坐标（服务器给出GPS坐标，客户端换算为百度坐标）、车牌号、GPS设备号
 */
public class TaxiStateInfo {
	private float latitude;
	private float longitude;
	private String vehNo;
	private String deviceId;

	public float getLatitude() {
		return latitude;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public float getLongitude() {
		return longitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public String getVehNo() {
		return vehNo;
	}

	public String getDeviceId() {
		return deviceId;
	}
}

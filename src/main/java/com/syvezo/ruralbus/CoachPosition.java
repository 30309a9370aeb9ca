/*
 * Holds one bus's position and speed. Only the coordinates have setters, so a caller can replace
 * them while the bus number and speed stay as received.
 */
package com.syvezo.ruralbus;

/**
 * 一辆汽车的实时位置（WGS84 坐标，速度单位 m/s），服务器以单个对象返回。
 */
public class CoachPosition {

	private String busNo;
	private double lat;
	private double lng;
	private double speed;

	public String getBusNo() {
		return busNo;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public double getSpeed() {
		return speed;
	}
}

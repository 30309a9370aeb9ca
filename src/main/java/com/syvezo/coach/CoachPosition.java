/*
 * Carries one bus's real-time position from the server list; only latitude and longitude can be
 * rewritten afterwards, while bus ID and speed stay read-only.
 */
package com.syvezo.coach;

/**
 * 汽车实时位置（WGS84 坐标，速度单位 m/s），服务器以列表返回。
 */
public class CoachPosition {

	private String busId;
	private double lat;
	private double lng;
	private double velocity;

	public String getBusId() {
		return busId;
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

	public double getVelocity() {
		return velocity;
	}
}

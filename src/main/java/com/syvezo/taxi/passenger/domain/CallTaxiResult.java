/*
 * Holds the outcome of a taxi call and the answering vehicle's details. Only the coordinates can
 * be set after reading; the status code and the driver fields are read-only here.
 */
package com.syvezo.taxi.passenger.domain;

/**
 * 电召结果：订单状态（1 司机应答, 3 司机取消, 4 电召完成, 5 坐席取消, 6 电召失败, 10 无司机应答, 11 订单超时），
 * 应答车辆的位置、车牌号和司机信息
 */
public class CallTaxiResult {
	private int status;
	/**
	 * As floats, a coordinate near 112 degrees moves in steps of about 7.6e-6 degrees.
	 */
	private float latitude;
	private float longitude;
	private String vehNo;
	private String driverName;
	private String phone;

	public int getStatus() {
		return status;
	}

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

	public String getDriverName() {
		return driverName;
	}

	public String getPhone() {
		return phone;
	}
}

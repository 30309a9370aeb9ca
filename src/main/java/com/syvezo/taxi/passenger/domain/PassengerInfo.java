/*
 * Holds a passenger's details, all fixed at construction. Only name and phone have getters, so id,
 * area code and sex cannot be read through this class.
 */
package com.syvezo.taxi.passenger.domain;

/**
 * 乘客信息（叫车时上报姓名和电话）
 */
public class PassengerInfo {
	private String id;
	private int areaCode;
	private String name;
	private boolean male;
	private String phone;

	public PassengerInfo(String id, int areaCode, String name, boolean male, String phone) {
		this.id = id;
		this.areaCode = areaCode;
		this.name = name;
		this.male = male;
		this.phone = phone;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}
}

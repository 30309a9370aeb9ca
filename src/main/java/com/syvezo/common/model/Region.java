/*
 * ORMLite row for one area, keyed by areaCode, holding its server address, a JSON function list
 * and a useToken flag. The constructors set only the code and the names. Server, functions and
 * useToken keep their defaults (null, null, false) until their setters are called.
 */
package com.syvezo.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 地区（省、市、区域代码）及其服务器地址和功能列表
 */
@DatabaseTable
public class Region {

	/**
	 * Primary key. The two-argument constructor leaves it null.
	 */
	@DatabaseField(id = true)
	private Integer areaCode;

	@DatabaseField
	private String city;

	@DatabaseField
	private String province;

	/** 本地服务器地址 host[:port] */
	@DatabaseField
	private String server;

	/** 功能列表（JSON） */
	@DatabaseField
	private String functions;

	@DatabaseField
	private boolean useToken;

	/**
	 * No-argument constructor, which ORMLite needs to build objects from query rows.
	 */
	public Region() {
	}

	public Region(Integer areaCode, String city, String province) {
		this.areaCode = areaCode;
		this.city = city;
		this.province = province;
	}

	public Region(String city, String province) {
		this.city = city;
		this.province = province;
	}

	public Integer getAreaCode() {
		return areaCode;
	}

	public String getCity() {
		return city;
	}

	public String getProvince() {
		return province;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getFunctions() {
		return functions;
	}

	public void setFunctions(String functions) {
		this.functions = functions;
	}

	public boolean isUseToken() {
		return useToken;
	}

	public void setUseToken(boolean useToken) {
		this.useToken = useToken;
	}
}

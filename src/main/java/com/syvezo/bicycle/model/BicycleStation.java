/*
 * A public bike station that serves as both server data and a local row; the key gid joins area
 * and station id, so two cities with the same station id stay apart, and the rent and return
 * counts can be changed in place.
 */
package com.syvezo.bicycle.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 公共自行车站点（服务器JSON与收藏站点共用）
 *
 */
@DatabaseTable
public class BicycleStation {

	/** 本地主键：城市区域Id&站点id **/
	@DatabaseField(id = true)
	private String gid;

	@DatabaseField
	private String id;

	/** 城市区域Id **/
	@DatabaseField
	private Integer area;

	/** 站点编号 **/
	@DatabaseField
	private String stationNumber;

	@DatabaseField
	private String stationName;

	/** 站点地址 **/
	@DatabaseField
	private String location;

	@DatabaseField
	private String serviceTime;

	/** 联系电话，"-"表示无 **/
	@DatabaseField
	private String contact;

	@DatabaseField
	private double lng;

	@DatabaseField
	private double lat;

	/** 总车位数 **/
	@DatabaseField
	private int capacity;

	/** 可租车数 **/
	@DatabaseField
	private int lastNumber;

	/** 可还车位数 **/
	@DatabaseField
	private int freeNumber;

	public BicycleStation() {

	}

	/**
	 * Call this after area and id are set; for example, area 3 and id "12" give the key "3&12".
	 */
	public void generateGid() {
		this.gid = area + "&" + id;
	}

	public String getId() {
		return id;
	}

	public String getStationNumber() {
		return stationNumber;
	}

	public String getStationName() {
		return stationName;
	}

	public String getLocation() {
		return location;
	}

	public String getServiceTime() {
		return serviceTime;
	}

	public String getContact() {
		return contact;
	}

	public double getLng() {
		return lng;
	}

	public double getLat() {
		return lat;
	}

	public int getCapacity() {
		return capacity;
	}

	public int getLastNumber() {
		return lastNumber;
	}

	/**
	 * Only the rent and return counts have setters, so a fresh availability reading can update a
	 * station without replacing it.
	 */
	public void setLastNumber(int lastNumber) {
		this.lastNumber = lastNumber;
	}

	public int getFreeNumber() {
		return freeNumber;
	}

	public void setFreeNumber(int freeNumber) {
		this.freeNumber = freeNumber;
	}
}

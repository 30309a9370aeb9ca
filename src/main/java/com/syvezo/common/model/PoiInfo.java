/*
 * Persistable record of a place of interest, stored by ORMLite with the Baidu uid as its primary
 * key and its coordinates kept as integer microdegrees. Three constructors build it from a name
 * and GeoPoint, from a Baidu search result, or from a located position. Only the search-result
 * constructor fills uid and poiType. activeTime is never set by a constructor, only through its
 * setter.
 */
package com.syvezo.common.model;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.search.MKPoiInfo;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

/**
 * @className PoiInfo
 * @description 通过百度地图检索获得兴趣地点信息
 * @package com.syvezo.common.model
 */
@DatabaseTable
public class PoiInfo implements Serializable {
	/**
	 * Match the field names activeTime and city, which ORMLite uses as column names when none is
	 * given, so queries can refer to those columns through these constants.
	 */
	public static final String FIELD_ACTIVE_TIME = "activeTime";
	public static final String FIELD_CITY = "city";

	/** 活跃度,用户经常前往的地方 */
	@DatabaseField
	private Date activeTime;
	/** 百度兴趣地点的ID */
	@DatabaseField(id = true)
	private String uid;
	/** 兴趣地点名称 */
	@DatabaseField
	private String name;
	/** 兴趣地点地址 */
	@DatabaseField
	private String address;
	/** 兴趣地点类型 */
	@DatabaseField
	private int poiType;
	/** 城市名称 */
	@DatabaseField
	private String city;
	/** 兴趣地点纬度 */
	@DatabaseField
	private Integer latE6;
	/** 兴趣地点经度 */
	@DatabaseField
	private Integer lngE6;

	public PoiInfo() {

	}

	/**
	 * Leaves uid null and poiType 0, so setUid must be called before the row has a primary-key
	 * value.
	 */
	public PoiInfo(String name, GeoPoint geoPoint, String city, String address) {
		this.name = name;
		this.latE6 = geoPoint.getLatitudeE6();
		this.lngE6 = geoPoint.getLongitudeE6();
		this.city = city;
		this.address = address;
	}

	/**
	 * Copies every identifying field of the search result, including uid, so the object can be
	 * persisted as is.
	 */
	public PoiInfo(MKPoiInfo mkPoiInfo) {
		this.uid = mkPoiInfo.uid;
		this.name = mkPoiInfo.name;
		this.address = mkPoiInfo.address;
		this.poiType = mkPoiInfo.ePoiType;
		this.city = mkPoiInfo.city;
		this.latE6 = mkPoiInfo.pt.getLatitudeE6();
		this.lngE6 = mkPoiInfo.pt.getLongitudeE6();
	}

	/**
	 * Converts degrees to microdegrees by truncation, e.g. latitude 30.5 gives 30500000; name and
	 * coordinates are the only fields set.
	 */
	public PoiInfo(String name, BDLocation bdLocation) {
		this.name = name;
		this.latE6 = (int) (bdLocation.getLatitude() * 1e6);
		this.lngE6 = (int) (bdLocation.getLongitude() * 1e6);
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getPoiType() {
		return poiType;
	}

	public void setPoiType(int poiType) {
		this.poiType = poiType;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public Integer getLatE6() {
		return latE6;
	}

	public void setLatE6(Integer latE6) {
		this.latE6 = latE6;
	}

	public Integer getLngE6() {
		return lngE6;
	}

	public void setLngE6(Integer lngE6) {
		this.lngE6 = lngE6;
	}

	public Date getActiveTime() {
		return activeTime;
	}

	public void setActiveTime(Date activeTime) {
		this.activeTime = activeTime;
	}

}

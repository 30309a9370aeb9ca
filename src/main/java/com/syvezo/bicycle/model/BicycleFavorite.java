/*
 * A user's saved bike station, stored as a row keyed by the server-assigned id; the station itself
 * is linked by reference and loaded with the favorite.
 */
package com.syvezo.bicycle.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 公共自行车站点收藏
 *
 */
@DatabaseTable
public class BicycleFavorite {

	/** 服务器分配的收藏id **/
	@DatabaseField(id = true)
	private String id;

	@DatabaseField
	private String userName;

	@DatabaseField
	private String userId;

	@DatabaseField
	private String stationId;

	@DatabaseField
	private String stationNumber;

	/** 城市区域Id **/
	@DatabaseField
	private Integer area;

	/**
	 * ORMLite keeps only the station's key (its gid) in this row and, because of
	 * foreignAutoRefresh, fills in the whole station when the favorite is read.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private BicycleStation bikeStation;

	public BicycleFavorite() {

	}

	/**
	 * The id and bikeStation stay null here and are set separately through their setters.
	 */
	public BicycleFavorite(String userName, String userId, String stationId,
			String stationNumber, Integer area) {
		this.userName = userName;
		this.userId = userId;
		this.stationId = stationId;
		this.stationNumber = stationNumber;
		this.area = area;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setArea(Integer area) {
		this.area = area;
	}

	public BicycleStation getBikeStation() {
		return bikeStation;
	}

	public void setBikeStation(BicycleStation bikeStation) {
		this.bikeStation = bikeStation;
	}
}

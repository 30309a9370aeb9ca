/*
 * A bus stop that serves as both server data and a history row keyed by gid (area plus stop id);
 * the lines through it are stored as serialized bytes and rebuilt on first use, and activeTime
 * marks the last view.
 */
package com.syvezo.bus.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * 公交站台实体类（服务器JSON与站台查询历史共用）
 *
 */
@DatabaseTable
public class BusStation implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 本地主键：城市区域Id&站台id **/
	@DatabaseField(id = true)
	private String gid;

	@DatabaseField
	private String id;

	/** 城市区域Id **/
	@DatabaseField
	private Integer area;

	@DatabaseField
	private String stationName;

	@DatabaseField
	private Double lat;

	@DatabaseField
	private Double lng;

	/** 最近查看时间 **/
	@DatabaseField
	private Date activeTime;

	/** 经过该站的线路不单独建列，存入busLineSerial，读库后按需还原 **/
	private ArrayList<BusLine> busLineList;

	@DatabaseField(dataType = DataType.BYTE_ARRAY)
	private byte[] busLineSerial;

	public BusStation() {

	}

	/**
	 * 线路列表复制为新的列表，向副本追加线路不影响原站台
	 */
	public BusStation(BusStation other) {
		// The gid, activeTime and serialized bytes are not copied, so the copy needs generateGid
		// before it can be stored under a key.
		this.id = other.id;
		this.area = other.area;
		this.stationName = other.stationName;
		this.lat = other.lat;
		this.lng = other.lng;
		if (other.getBusLineList() != null) {
			// The list is new but holds the same BusLine objects, so a change to one of those
			// lines shows in both stations.
			this.busLineList = new ArrayList<BusLine>(other.getBusLineList());
		}
	}

	public void generateGid() {
		this.gid = area + "&" + id;
	}

	public String getId() {
		return id;
	}

	public String getStationName() {
		return stationName;
	}

	public Double getLat() {
		return lat;
	}

	public Double getLng() {
		return lng;
	}

	public void setActiveTime(Date activeTime) {
		this.activeTime = activeTime;
	}

	@SuppressWarnings("unchecked")
	public ArrayList<BusLine> getBusLineList() {
		// Decoded once and cached; a failed decode leaves the list null, and the next call tries
		// again.
		if (busLineList == null && busLineSerial != null) {
			busLineList = (ArrayList<BusLine>) BusLine.byteToObject(busLineSerial);
		}
		return busLineList;
	}

	public byte[] getBusLineSerial() {
		return busLineSerial;
	}

	public void setBusLineSerial(byte[] busLineSerial) {
		this.busLineSerial = busLineSerial;
	}

	@Override
	public String toString() {
		// Returns only the name, so anything that renders the station as text shows its name.
		return stationName;
	}
}

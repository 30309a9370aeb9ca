/*
 * A bus line that serves as both server data and a local row keyed by gid (area plus line id). Its
 * station list is stored as serialized bytes and rebuilt on the first getStations call, with one
 * cumulative distance per station. compareTo sorts lines by their leading number and then by name.
 */
package com.syvezo.bus.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * 公交线路实体类（服务器JSON与本地缓存共用）
 *
 */
@DatabaseTable
public class BusLine implements Serializable, Comparable<BusLine> {

	private static final long serialVersionUID = 1L;

	/** 本地主键：城市区域Id&线路id **/
	@DatabaseField(id = true)
	private String gid;

	@DatabaseField
	private String id;

	/** 城市区域Id **/
	@DatabaseField
	private Integer area;

	@DatabaseField
	private String lineName;

	@DatabaseField
	private String startStationName;

	@DatabaseField
	private String endStationName;

	/** "lng_lat,lng_lat,..." **/
	@DatabaseField
	private String linePoints;

	@DatabaseField
	private String operationTime;

	@DatabaseField
	private String ticketPrice;

	@DatabaseField
	private boolean isComplete;

	@DatabaseField
	private Date updateTime;

	/** 站点列表不单独建列，存入stationSerial，读库后按需还原 **/
	private ArrayList<BusStation> stations;

	@DatabaseField(dataType = DataType.BYTE_ARRAY)
	private byte[] stationSerial;

	/** 各站点到起点的累计距离（米），与站点一一对应 **/
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private float[] stationDistances;

	public BusLine() {

	}

	/**
	 * Call this after area and id are set; for example, area 3 and id "45" give "3&45".
	 */
	public void generateGid() {
		this.gid = area + "&" + id;
	}

	/**
	 * Package-private so that BusLineRecord can copy the key and area into a history row.
	 */
	String getGid() {
		return gid;
	}

	Integer getArea() {
		return area;
	}

	public String getId() {
		return id;
	}

	public String getLineName() {
		return lineName;
	}

	public String getStartStationName() {
		return startStationName;
	}

	public String getEndStationName() {
		return endStationName;
	}

	public String getLinePoints() {
		return linePoints;
	}

	public String getOperationTime() {
		return operationTime;
	}

	public String getTicketPrice() {
		return ticketPrice;
	}

	public boolean getIsComplete() {
		return isComplete;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	@SuppressWarnings("unchecked")
	public ArrayList<BusStation> getStations() {
		// Decodes only when nothing is cached; if decoding fails, null is returned and the next
		// call tries again.
		if (stations == null && stationSerial != null) {
			stations = (ArrayList<BusStation>) byteToObject(stationSerial);
		}
		return stations;
	}

	public byte[] getStationSerial() {
		return stationSerial;
	}

	public void setStationSerial(byte[] stationSerial) {
		this.stationSerial = stationSerial;
	}

	public float[] getStationDistances() {
		return stationDistances;
	}

	public void setStationDistances(float[] stationDistances) {
		this.stationDistances = stationDistances;
	}

	/**
	 * 按线路名排序，名称开头的数字按数值比较（2路在10路之前）
	 */
	@Override
	public int compareTo(BusLine another) {
		// Names without a leading number get Long.MAX_VALUE, so they sort after every numbered
		// line and, among themselves, in plain string order.
		long n1 = leadingNumber(lineName);
		long n2 = leadingNumber(another.lineName);
		if (n1 != n2) {
			return n1 < n2 ? -1 : 1;
		}
		// When the leading numbers are equal the full names decide, so "10" comes before "10A".
		return lineName.compareTo(another.lineName);
	}

	private static long leadingNumber(String name) {
		int i = 0;
		// At most 18 digits are read, because any 18-digit number fits in a long and parseLong
		// cannot overflow; "123abc" gives 123.
		while (i < name.length() && i < 18 && Character.isDigit(name.charAt(i))) {
			i++;
		}
		return i == 0 ? Long.MAX_VALUE : Long.parseLong(name.substring(0, i));
	}

	/**
	 * 还原ObjectOutputStream写出的对象，失败时返回null
	 */
	static Object byteToObject(byte[] bytes) {
		try {
			// Any failure, including a class that cannot be found, is caught and turned into null,
			// and the stream is closed in every case; BusStation decodes its line list through
			// this method too.
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}
}

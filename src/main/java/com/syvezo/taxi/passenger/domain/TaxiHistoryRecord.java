/*
 * Maps one taxi order to an ORMLite table row. A row holds the taxi details, the pickup address
 * and coordinates in degrees, an optional drop-off place, the creation time and a state code.
 */
package com.syvezo.taxi.passenger.domain;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class TaxiHistoryRecord {
	/**
	 * id = true makes the order id the primary key, so each order has at most one row.
	 */
	@DatabaseField(id = true)
	private long orderId;
	/**
	 * Stored as serialized bytes, so TaxiInfo must be Serializable.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private TaxiInfo taxi;
	@DatabaseField(canBeNull = false)
	private String onaddr;
	@DatabaseField(canBeNull = false)
	private double onlng;
	@DatabaseField(canBeNull = false)
	private double onlat;
	@DatabaseField
	private String offaddr;
	@DatabaseField
	private double offlng;
	@DatabaseField
	private double offlat;
	@DatabaseField
	private long createTime;
	@DatabaseField
	private int state;
	
	/**
	 * ORMLite needs a no-argument constructor to build objects when reading rows.
	 */
	public TaxiHistoryRecord() {
	}
	
	/**
	 * The drop-off fields and state keep their defaults, null and 0, until setOffPlace and
	 * setState are called.
	 */
	public TaxiHistoryRecord(long orderId, TaxiInfo taxi, String onaddr, double onlng, double onlat, long createTime) {
		super();
		this.orderId = orderId;
		this.taxi = taxi;
		this.onaddr = onaddr;
		this.onlng = onlng;
		this.onlat = onlat;
		this.createTime = createTime;
	}

	public long getOrderId() {
		return orderId;
	}
	public TaxiInfo getTaxi() {
		return taxi;
	}
	public String getOnaddr() {
		return onaddr;
	}
	public double getOnlng() {
		return onlng;
	}
	public double getOnlat() {
		return onlat;
	}
	public String getOffaddr() {
		return offaddr;
	}
	public double getOfflng() {
		return offlng;
	}
	public double getOfflat() {
		return offlat;
	}

	public long getCreateTime() {
		return createTime;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setOffPlace(String offaddr, double offlng, double offlat) {
		this.offaddr = offaddr;
		this.offlng = offlng;
		this.offlat = offlat;
	}
}

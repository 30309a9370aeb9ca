/*
 * Holds one coach departure as the ticket list shows it: ids, names, date and time strings,
 * mileage, two prices and two seat counts. Values are set one by one through setters and read back
 * by getters, with no checks or conversions. The numeric fields are boxed types, so an unset value
 * stays null rather than zero.
 */
package com.syvezo.ruralbus;

public class CoachTicket {

	/**
	 * The ticket list opens the position map for a row only when this is non-empty.
	 */
	private String busId;
	private String stationId;
	private String stationName;
	private String busDate;
	private String busStartTime;
	private String mileage;
	/**
	 * Shown in the price column through Double.toString.
	 */
	private Double fullPrice;
	private Double halfPrice;
	private String routeName;
	private String busTypeName;
	private String vehicleTypeName;
	/**
	 * Shown in the remaining-ticket column of the ticket list.
	 */
	private Integer saleSeatQuantity;
	private Integer totalSeat;

	public String getBusId() {
		return busId;
	}

	public void setBusId(String busId) {
		this.busId = busId;
	}

	public String getVehicleTypeName() {
		return vehicleTypeName;
	}

	public void setVehicleTypeName(String vehicleTypeName) {
		this.vehicleTypeName = vehicleTypeName;
	}

	public Integer getSaleSeatQuantity() {
		return saleSeatQuantity;
	}

	public void setSaleSeatQuantity(Integer saleSeatQuantity) {
		this.saleSeatQuantity = saleSeatQuantity;
	}

	public String getBusDate() {
		return busDate;
	}

	public void setBusDate(String busDate) {
		this.busDate = busDate;
	}

	public String getBusStartTime() {
		return busStartTime;
	}

	public void setBusStartTime(String busStartTime) {
		this.busStartTime = busStartTime;
	}

	public Double getFullPrice() {
		return fullPrice;
	}

	public void setFullPrice(Double fullPrice) {
		this.fullPrice = fullPrice;
	}

	public Double getHalfPrice() {
		return halfPrice;
	}

	public void setHalfPrice(Double halfPrice) {
		this.halfPrice = halfPrice;
	}

	public String getRouteName() {
		return routeName;
	}

	public void setRouteName(String routeName) {
		this.routeName = routeName;
	}

	public String getBusTypeName() {
		return busTypeName;
	}

	public void setBusTypeName(String busTypeName) {
		this.busTypeName = busTypeName;
	}

	public String getStationId() {
		return stationId;
	}

	public void setStationId(String stationId) {
		this.stationId = stationId;
	}

	public String getStationName() {
		return stationName;
	}

	public void setStationName(String stationName) {
		this.stationName = stationName;
	}

	public Integer getTotalSeat() {
		return totalSeat;
	}

	public void setTotalSeat(Integer totalSeat) {
		this.totalSeat = totalSeat;
	}

	public String getMileage() {
		return mileage;
	}

	public void setMileage(String mileage) {
		this.mileage = mileage;
	}
}

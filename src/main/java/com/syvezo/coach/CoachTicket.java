/*
 * A plain data holder for one coach departure as the ticket query returns it. CoachTicketActivity
 * shows its bus id, route name, start time, vehicle type, full price and seat quantity in each
 * list row. The numeric fields are boxed, so they can be null.
 */
package com.syvezo.coach;

public class CoachTicket {

	private String busId;
	private String vehicleTypeName;
	/**
	 * Shown in the list's remaining-tickets column.
	 */
	private Integer saleSeatQuantity;
	/**
	 * The date and start time are kept as strings, exactly as received, and are not parsed.
	 */
	private String busDate;
	private String busStartTime;
	/**
	 * Shown through Double.toString, so a price of 35 appears as "35.0".
	 */
	private Double fullPrice;
	private Double halfPrice;
	/**
	 * Shown in the list's destination column.
	 */
	private String routeName;
	private String busTypeName;
	private String stationId;
	private String stationName;
	private Integer  totalSeat;
	private String mileage;
	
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

/*
 * Mutable record for one flight result. Airline, airport and plane-type values are raw codes,
 * which the flight list maps to names, or shows as-is when no name is known. Departure and arrival
 * are Dates that the list shows as HH:mm. yqTax and stopNumbers can be set but have no getters.
 */
package com.syvezo.flight;

import java.util.Date;

/**
 * 一个航班：航空公司、航班号、起降机场、起降时间、机型与最低价。
 */
public class FlightInfo {

	private String airlineCode;
	private String flightNo;
	private String depPortCode;
	private String arrPortCode;
	private Date depTime;
	private Date arrTime;
	private String planeType;
	/**
	 * Must parse as a double: the flight list calls Double.parseDouble on it for every row and
	 * multiplies by 10, e.g. "0.85" shows as 8.5.
	 */
	private String lowestDiscount;
	private String lowestPrice;
	private String yqTax;
	private String stopNumbers;

	public String getAirlineCode() {
		return airlineCode;
	}

	public void setAirlineCode(String airlineCode) {
		this.airlineCode = airlineCode;
	}

	public String getFlightNo() {
		return flightNo;
	}

	public void setFlightNo(String flightNo) {
		this.flightNo = flightNo;
	}

	public String getDepPortCode() {
		return depPortCode;
	}

	public void setDepPortCode(String depPortCode) {
		this.depPortCode = depPortCode;
	}

	public String getArrPortCode() {
		return arrPortCode;
	}

	public void setArrPortCode(String arrPortCode) {
		this.arrPortCode = arrPortCode;
	}

	public Date getDepTime() {
		return depTime;
	}

	public void setDepTime(Date depTime) {
		this.depTime = depTime;
	}

	public Date getArrTime() {
		return arrTime;
	}

	public void setArrTime(Date arrTime) {
		this.arrTime = arrTime;
	}

	public String getPlaneType() {
		return planeType;
	}

	public void setPlaneType(String planeType) {
		this.planeType = planeType;
	}

	public String getLowestDiscount() {
		return lowestDiscount;
	}

	public void setLowestDiscount(String lowestDiscount) {
		this.lowestDiscount = lowestDiscount;
	}

	public String getLowestPrice() {
		return lowestPrice;
	}

	public void setLowestPrice(String lowestPrice) {
		this.lowestPrice = lowestPrice;
	}

	public void setYqTax(String yqTax) {
		this.yqTax = yqTax;
	}

	public void setStopNumbers(String stopNumbers) {
		this.stopNumbers = stopNumbers;
	}
}

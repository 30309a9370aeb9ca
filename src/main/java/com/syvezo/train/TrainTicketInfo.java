/*
 * A plain bean for one ticket-query row, filled field by field through its setters and read
 * through its getters. Every field except the seat map is a String, so times and durations are
 * kept as given and are never parsed or checked here.
 */
package com.syvezo.train;

import java.util.Map;

/**
 * 余票查询的一行：车次、起止站、时刻、历时，以及座位名到余票数的表。
 */
public class TrainTicketInfo {

	private String trainNo;
	/**
	 * Station codes and names are kept separately, and nothing here checks that a code matches its
	 * name.
	 */
	private String fromStationCode;
	private String toStationCode;
	private String trainNum;
	private String fromStation;
	private String toStation;
	private String depTime;
	private String arrTime;
	private String lastTime;
	/**
	 * Stop numbers are strings too, so comparing them as text puts "10" before "9".
	 */
	private String fromStationNo;
	private String toStationNo;
	private String seatTypes;
	private Map<String, String> ticketInfo;

	public String getTrainNo() {
		return trainNo;
	}

	public void setTrainNo(String trainNo) {
		this.trainNo = trainNo;
	}

	public String getFromStationCode() {
		return fromStationCode;
	}

	public void setFromStationCode(String fromStationCode) {
		this.fromStationCode = fromStationCode;
	}

	public String getToStationCode() {
		return toStationCode;
	}

	public void setToStationCode(String toStationCode) {
		this.toStationCode = toStationCode;
	}

	public String getTrainNum() {
		return trainNum;
	}

	public void setTrainNum(String trainNum) {
		this.trainNum = trainNum;
	}

	public String getFromStation() {
		return fromStation;
	}

	public void setFromStation(String fromStation) {
		this.fromStation = fromStation;
	}

	public String getToStation() {
		return toStation;
	}

	public void setToStation(String toStation) {
		this.toStation = toStation;
	}

	public String getDepTime() {
		return depTime;
	}

	public void setDepTime(String depTime) {
		this.depTime = depTime;
	}

	public String getArrTime() {
		return arrTime;
	}

	public void setArrTime(String arrTime) {
		this.arrTime = arrTime;
	}

	public String getLastTime() {
		return lastTime;
	}

	public void setLastTime(String lastTime) {
		this.lastTime = lastTime;
	}

	public String getFromStationNo() {
		return fromStationNo;
	}

	public void setFromStationNo(String fromStationNo) {
		this.fromStationNo = fromStationNo;
	}

	public String getToStationNo() {
		return toStationNo;
	}

	public void setToStationNo(String toStationNo) {
		this.toStationNo = toStationNo;
	}

	public String getSeatTypes() {
		return seatTypes;
	}

	public void setSeatTypes(String seatTypes) {
		this.seatTypes = seatTypes;
	}

	public Map<String, String> getTicketInfo() {
		return ticketInfo;
	}

	/**
	 * Stores the caller's map itself rather than a copy, so later changes to that map show through
	 * getTicketInfo.
	 */
	public void setTicketInfo(Map<String, String> ticketInfo) {
		this.ticketInfo = ticketInfo;
	}
}

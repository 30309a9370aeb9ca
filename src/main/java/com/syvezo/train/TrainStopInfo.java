/*
 * One stop of a train, read-only, with all of its times kept as strings exactly as received.
 */
package com.syvezo.train;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 车次经停的一站，字段名与经停查询的应答一致。
 */
public class TrainStopInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Gson maps each JSON key named in the annotation to its field. The Java field names can
	 * change freely, but the annotation strings must match the response keys.
	 */
	@SerializedName("station_no")
	private String stationNo;
	@SerializedName("station_name")
	private String stationName;
	@SerializedName("arrive_time")
	private String arriveTime;
	@SerializedName("start_time")
	private String startTime;
	@SerializedName("stopover_time")
	private String stopoverTime;

	public String getStationNo() {
		return stationNo;
	}

	public String getStationName() {
		return stationName;
	}

	public String getArriveTime() {
		return arriveTime;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getStopoverTime() {
		return stopoverTime;
	}
}

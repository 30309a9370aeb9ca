/*
 * Pairs a station id with its name. toString returns only the name, so any list or wheel that
 * shows these objects shows names, and changing toString changes that text.
 */
package com.syvezo.ruralbus;

import java.io.Serializable;

/**
 * 汽车站：编号与名称。起点站的滚轮用 toString 显示名称。
 */
public class CoachStation implements Serializable {

	private static final long serialVersionUID = 1L;

	private String stationId;
	private String stationName;

	public CoachStation(String stationId, String stationName) {
		this.stationId = stationId;
		this.stationName = stationName;
	}

	public String getStationId() {
		return stationId;
	}

	public String getStationName() {
		return stationName;
	}

	@Override
	public String toString() {
		return stationName;
	}
}

/*
 * A transfer plan: its legs in riding order, plus totals for distance, stations passed and
 * transfers, all read-only here.
 */
package com.syvezo.bus.model;

import java.util.List;

/**
 * 换乘方案：按乘车顺序排列的各段线路
 */
public class BusTransferRoute {
	private List<BusTransferSegment> segments;
	/** 总距离（米） **/
	private double totalDistance;
	/** 经过站数 **/
	private int stationCount;
	/** 换乘次数 **/
	private int tranferCount;

	public List<BusTransferSegment> getSegments() {
		return segments;
	}

	public double getTotalDistance() {
		return totalDistance;
	}

	public int getStationCount() {
		return stationCount;
	}

	public int getTranferCount() {
		return tranferCount;
	}
}

/*
 * One leg of a transfer plan, giving the line and the boarding and alighting stops along it; it
 * has getters only.
 */
package com.syvezo.bus.model;

/**
 * 换乘方案中的一段：乘坐的线路及上、下车站序号（从1开始）
 */
public class BusTransferSegment {
	private BusLine busLine;
	private int onIndex;
	private int offIndex;

	public BusLine getBusLine() {
		return busLine;
	}

	public int getOnIndex() {
		return onIndex;
	}

	public int getOffIndex() {
		return offIndex;
	}
}

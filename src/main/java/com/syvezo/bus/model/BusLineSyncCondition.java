/*
 * Public fields that the caller fills in directly.
 */
package com.syvezo.bus.model;

import java.util.Date;
import java.util.List;

/**
 * 线路同步条件：两个列表一一对应（线路id及其本地更新时间）
 */
public class BusLineSyncCondition {
	public List<String> busLineIds;
	public List<Date> updateTimes;
}

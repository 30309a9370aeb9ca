/*
 * A history row that links a viewed line to its area and the time it was last viewed.
 */
package com.syvezo.bus.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * 公交线路查询历史
 *
 */
@DatabaseTable
public class BusLineRecord {

	/** 与线路的gid相同，再次查看同一线路时更新原记录 **/
	@DatabaseField(id = true)
	private String id;

	/**
	 * Only the line's key is kept in this row; the whole line is loaded along with the record.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private BusLine busLine;

	/** 城市区域Id **/
	@DatabaseField
	private Integer area;

	/** 最近查看时间 **/
	@DatabaseField
	private Date activeTime;

	public BusLineRecord() {

	}

	/**
	 * The line must have its gid generated first, because the key and area are copied from it
	 * here.
	 */
	public BusLineRecord(Date activeTime, BusLine busLine) {
		this.activeTime = activeTime;
		this.busLine = busLine;
		this.id = busLine.getGid();
		this.area = busLine.getArea();
	}

	public BusLine getBusLine() {
		return busLine;
	}
}

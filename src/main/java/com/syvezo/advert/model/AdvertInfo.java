package com.syvezo.advert.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 广告信息（服务器JSON与本地广告表共用）
 *
 */
@DatabaseTable
public class AdvertInfo {

	/** 广告id **/
	@DatabaseField(id = true)
	private String id;

	/** 广告位，如"level-20" **/
	@DatabaseField
	private String position;

	public AdvertInfo() {

	}

	public String getId() {
		return id;
	}
}

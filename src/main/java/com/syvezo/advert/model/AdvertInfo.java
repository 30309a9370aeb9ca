/*
 * An advert that serves as both server data and a local table row keyed by its id; the image and
 * link have getters, while position is stored but has no accessor here.
 */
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

	/** 广告图片地址 **/
	@DatabaseField
	private String imageUrl;

	/** 点击打开的链接 **/
	@DatabaseField
	private String linkUrl;

	/**
	 * ORMLite builds rows through this no-argument constructor before it fills the fields.
	 */
	public AdvertInfo() {

	}

	public String getId() {
		return id;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getLinkUrl() {
		return linkUrl;
	}
}

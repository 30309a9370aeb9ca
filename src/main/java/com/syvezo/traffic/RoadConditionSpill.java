/*
 * A read-only traffic report with its title, text, publisher, update time and pictures. It has
 * getters only, and any field, the picture list included, may be null.
 */
package com.syvezo.traffic;

import java.util.Date;
import java.util.List;

/**
 * 路况爆料（列表项与提交应答）
 */
public class RoadConditionSpill {

	private String title;

	private String content;

	/** 发布者（提交时填用户id） **/
	private String publisher;

	private Date updateTime;

	private List<Picture> pics;

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getPublisher() {
		return publisher;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public List<Picture> getPics() {
		return pics;
	}
}

/*
 * A proposal that a user submits and later reads back; the constructor sets the user's fields,
 * while id, state and update time have no setters here.
 */
package com.syvezo.bus.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 公交建议；state 为 "2" 时已有回复
 */
public class BusProposal implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String userId;
	private Integer area;
	private String title;
	private String content;
	private String state;
	private Date updateTime;

	public BusProposal(String userId, Integer area, String title, String content) {
		this.userId = userId;
		this.area = area;
		this.title = title;
		this.content = content;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getState() {
		return state;
	}

	public Date getUpdateTime() {
		return updateTime;
	}
}

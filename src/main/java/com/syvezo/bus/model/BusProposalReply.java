/*
 * A reply to a bus proposal, giving the replier's name, the text and the time; it has only getters
 * and is Serializable, so it can be passed whole in an Intent extra.
 */
package com.syvezo.bus.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 公交建议的回复
 */
public class BusProposalReply implements Serializable {
	private static final long serialVersionUID = 1L;

	private String replyPersonName;
	private String content;
	private Date updateTime;

	public String getReplyPersonName() {
		return replyPersonName;
	}

	public String getContent() {
		return content;
	}

	public Date getUpdateTime() {
		return updateTime;
	}
}

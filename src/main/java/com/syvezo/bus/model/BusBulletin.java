/*
 * A bus bulletin with a title, content and publisher, exposed through getters only.
 */
package com.syvezo.bus.model;

/**
 * 公交公告
 */
public class BusBulletin {
	private String title;
	private String content;
	private String publisher;

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getPublisher() {
		return publisher;
	}
}

/*
 * A read-only holder for a portrait id, which is null if never set.
 */
package com.syvezo.user.model;

/**
 * 上传头像后服务器返回的头像信息
 */
public class PortraitInfo {
	private String id;

	public String getId() {
		return id;
	}
}

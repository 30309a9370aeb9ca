/*
 * Token request body. App ID, timestamp and signature are fixed in the constructor and have no
 * getters.
 */
package com.syvezo.common.net.http.model;

/**
 * 令牌请求
 */
public class TokenRequest {

	private String appid;

	private long timestamp;

	private String sign;

	public TokenRequest(String appid, long timestamp, String sign) {
		this.appid = appid;
		this.timestamp = timestamp;
		this.sign = sign;
	}
}

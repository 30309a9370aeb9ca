/*
 * Token reply. expires is a boxed Integer, so a missing field stays null rather than reading as 0.
 */
package com.syvezo.common.net.http.model;

/**
 * 令牌应答：令牌及其有效期（秒）
 */
public class TokenResponse {

	private String token;

	private Integer expires;

	public String getToken() {
		return token;
	}

	public Integer getExpires() {
		return expires;
	}
}

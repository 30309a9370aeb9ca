/*
 * Status part of a reply. Code 0 is success, and any other code is a failure described by message.
 */
package com.syvezo.common.net.http.model;

/**
 * 应答状态：code为0表示成功
 */
public class RestReturnStatus {

	private int code;

	private String message;

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}

/*
 * Generic reply envelope. status carries the code and message, and result holds the payload of
 * type T chosen when the reply is parsed.
 */
package com.syvezo.common.net.http.model;

/**
 * 服务端应答：{"status":{"code":0,"message":""},"result":...}
 */
public class BaseRestResponse<T> {

	private RestReturnStatus status;

	private T result;

	public RestReturnStatus getStatus() {
		return status;
	}

	public T getResult() {
		return result;
	}
}

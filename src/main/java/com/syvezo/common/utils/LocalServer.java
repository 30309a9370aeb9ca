/*
 * Plain holder for a regional server reply; its fields correspond to Region's server, functions
 * and useToken.
 */
package com.syvezo.common.utils;

/**
 * 城市服务器返回的区域服务器信息
 */
public class LocalServer {

	/** HTTP地址 host[:port] */
	public String httpAddr;

	/** 功能列表（JSON字符串） */
	public String functions;

	public boolean useToken;
}

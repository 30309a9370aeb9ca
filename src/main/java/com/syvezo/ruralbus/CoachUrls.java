/*
 * Relative path templates for coach requests; each %s slot takes one value through String.format.
 */
package com.syvezo.ruralbus;

public class CoachUrls {

	// 获取班线站点信息
	public static String QUERY_STATION_INFO = "coach/%s";

	// 获取车票信息
	public static String QUERY_TICKETS_INFO = "coach/tickets/%s/%s/%s";

	// 获取客车位置
	public static String QUERY_COACH_POSITION = "coach/position/%s";

}

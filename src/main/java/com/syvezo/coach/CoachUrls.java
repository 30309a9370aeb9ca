/*
 * Relative path templates for String.format: one argument for the station and position paths, and
 * three for the ticket path.
 */
package com.syvezo.coach;

public class CoachUrls {

	public static String QUERY_STATION_INFO = "coach/%s";
	public static String QUERY_TICKETS_INFO = "coach/tickets/%s/%s/%s";
	public static String QUERY_COACH_POSITION = "coach/position/%s";
}

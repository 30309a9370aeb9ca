/*
 * Relative path patterns for the bike server, which BicycleManager fills with String.format: each
 * %d takes the city code, %s takes ids or a name, and %f takes coordinates or a radius.
 */
package com.syvezo.bicycle.utils;

public class BicycleUrls {

	public static String QUERY_BICYCLE_STATION = "bikeStations/%d/%s/%d/%d";
	public static String QUERY_NEARBY_BICYCLE_STATION = "bikeStations/location/%d/%f/%f/%f";
	public static String QUERY_BICYCLE_STATUS = "bikeStations/%d/%s";
	public static String QUERY_MULTI_BICYCLE_STATUS = "bikeStations/%d";
	public static String QUERY_BICYCLE_FAVORITE = "bikeFavorites/%d/%s";
	public static String CREATE_BICYCLE_FAVORITE = "bikeFavorites/";
	public static String DELETE_BICYCLE_FAVORITE = "bikeFavorites/%s";
}

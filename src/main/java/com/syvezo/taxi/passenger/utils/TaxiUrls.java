/*
 * Holds the taxi service endpoint URLs. Each is the configured base URL with a path appended
 * directly, so the base must end with a separator.
 */
package com.syvezo.taxi.passenger.utils;

public class TaxiUrls {
	private static String TAXI_BASE_URL = com.syvezo.AppConfig.TAXI_BASE_URL;

	public static String ACCESS_TOKEN = TAXI_BASE_URL + "Token";

	public static String CALL_TAXI = TAXI_BASE_URL + "CallCar";

	public static String QUERY_SEND_TAXI_COUNT = TAXI_BASE_URL
			+ "CallCar/GetOrderSendVehicle";

	public static String QUERY_CALL_TAXI_RESULT = TAXI_BASE_URL
			+ "CallCar/GetOrderResult";

	public static String QUERY_TAXI_LOCATION = TAXI_BASE_URL
			+ "CallCar/GetMyCarLocation";

	public static String CANCEL_TAXI = TAXI_BASE_URL + "CallCar/CancelOrder";
}

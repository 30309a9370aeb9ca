/*
 * Holds process-wide mutable static settings. The flags are plain Booleans, and each address field
 * takes its value from a system property when the class is first initialised.
 */
package com.syvezo;

/**
 * The app's settings, read through Utils.getStaticProperty by field name. Each outside address has one field here,
 * defaulting to the address the code names; a Java system property of the given name points it elsewhere (runs and
 * tests point them at the replacement servers on 127.0.0.1).
 */
public class AppConfig {

	public static Boolean DEBUG = false;

	public static Boolean SPECIAL = true;

	public static Boolean REGIST_VERIFY = false;

	public static Boolean DISPLAY_BUSID = true;

	/**
	 * The property is read once here; setting it after the class is loaded does not change the
	 * field, though the field can be reassigned.
	 */
	public static String ADVERT_BASE_URL = System.getProperty("waybook.advert_base_url", "http://ads.example/rest/");

	/** host[:port] of the server that tells each region's servers */
	public static String CITY_SERVER = System.getProperty("waybook.city_server", "www.city-server.example");

	public static String TAXI_BASE_URL = System.getProperty("waybook.taxi_base_url", "http://203.0.113.10:9330/wisdom/");

	public static String TRAIN_BASE_URL = System.getProperty("waybook.train_base_url", "https://kyfw.12306.cn/otn/");

	public static String FLIGHT_URL = System.getProperty("waybook.flight_url",
			"http://openapi.ctrip.com/Flight/DomesticFlight/OTA_FlightSearch.asmx");

	public static String PLACE_SEARCH_URL = System.getProperty("waybook.place_search_url",
			"http://api.map.baidu.com/place/v2/search");
}

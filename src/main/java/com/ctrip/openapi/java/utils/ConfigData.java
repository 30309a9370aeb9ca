/*
 * Holds mutable public static strings for the open API's alliance id, sid, secret key and request
 * type.
 */
package com.ctrip.openapi.java.utils;

public class ConfigData {

	//ctirp open api config data
	public static String AllianceId = "YOUR_ALLIANCE_ID";
    public static String SId = "YOUR_SID";
    public static String SecretKey = "YOUR_SECRET_KEY";
    
    public static String RequestType = "OTA_FlightSearch";
    
}

package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu Map SDK 2.x LocationData (not the real SDK): the position shown by a
 * MyLocationOverlay.
 */
public class LocationData {
	public double latitude;
	public double longitude;
	public float accuracy;
	public float direction;
}

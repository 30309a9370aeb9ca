/*
 * One place from a search response, with its name, address and float coordinates in a nested
 * object.
 */
package com.syvezo.poi;

/**
 * 百度地点检索(place/v2/search)返回的一个地点。坐标用 float：路线页按 float 读取终点。
 */
public class PoiInfo {
	public String name;
	public String address;
	public Location location;

	public static class Location {
		public float lat;
		public float lng;
	}
}

package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu Map SDK 2.x MapPoi (not the real SDK): a place label tapped on the map;
 * the stand-in map has none.
 */
public class MapPoi {
}

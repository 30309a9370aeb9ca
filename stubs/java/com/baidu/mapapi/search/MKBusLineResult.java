package com.baidu.mapapi.search;

/**
 * Stand-in for the Baidu Map SDK 2.x MKBusLineResult (not the real SDK): the bus line detail result type of
 * MKSearchListener; the MKSearch stand-in does no such search.
 */
public class MKBusLineResult {
}

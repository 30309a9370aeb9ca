package com.baidu.mapapi.search;

/**
 * Stand-in for the Baidu Map SDK 2.x MKShareUrlResult (not the real SDK): the share URL result type of
 * MKSearchListener; the MKSearch stand-in does no such search.
 */
public class MKShareUrlResult {
}

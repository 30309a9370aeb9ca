package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Stand-in for the Baidu Map SDK 2.x MKPlanNode (not the real SDK): a route end given by point,
 * or by name alone (then the MKSearch stand-in looks the name up in its data set).
 */
public class MKPlanNode {
	public String name;
	public GeoPoint pt;
}

package com.baidu.navisdk.model;

import android.content.Context;

import com.baidu.navisdk.model.datastruct.RoutePlanNode;

/**
 * Stand-in for the Baidu Navi SDK's RoutePlanModel (not the real SDK): the start and end of the
 * last plan of the BNRoutePlaner stand-in, named as they were given.
 */
public class RoutePlanModel {
	private final RoutePlanNode mStart;
	private final RoutePlanNode mEnd;

	public RoutePlanModel(RoutePlanNode start, RoutePlanNode end) {
		mStart = start;
		mEnd = end;
	}

	public RoutePlanNode getStartNode() {
		return mStart;
	}

	public RoutePlanNode getEndNode() {
		return mEnd;
	}

	public String getStartName(Context context, boolean unused) {
		return mStart.getName();
	}

	public String getEndName(Context context, boolean unused) {
		return mEnd.getName();
	}
}

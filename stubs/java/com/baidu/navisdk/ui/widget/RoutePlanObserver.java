package com.baidu.navisdk.ui.widget;

import android.app.Activity;

/**
 * Stand-in for the Baidu Navi SDK's RoutePlanObserver (not the real SDK): the SDK's own progress
 * display while a route is planned; plain, it shows nothing.
 */
public class RoutePlanObserver {

	public RoutePlanObserver(Activity activity, Object listener) {
	}
}

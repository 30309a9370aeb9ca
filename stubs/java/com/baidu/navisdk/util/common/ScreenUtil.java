package com.baidu.navisdk.util.common;

import android.content.Context;

/**
 * Stand-in for the Baidu Navi SDK's ScreenUtil (not the real SDK): density-independent pixels
 * to pixels.
 */
public class ScreenUtil {

	public static int dip2px(Context context, int dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}

// Stand-in for the Umeng analytics SDK's MobclickAgent (not the real SDK; the analytics service is
// not rebuilt): session start and end are counted nowhere.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}

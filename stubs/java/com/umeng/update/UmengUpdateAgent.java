// Stand-in for the Umeng update SDK's UmengUpdateAgent (not the real SDK; the update service is not
// rebuilt): there is never an update, so update() does nothing.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
	public static void setDeltaUpdate(boolean delta) {
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void update(Context context) {
	}
}

// Stand-in for the iFlytek MSC SDK's internal logger com.iflytek.msc.a.h (not the real SDK).
package com.iflytek.msc.a;

import android.util.Log;

public class h {
	public static void a(String message) {
		Log.d("MSC", message);
	}
}

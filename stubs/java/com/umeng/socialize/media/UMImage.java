// Stand-in for the Umeng social SDK's UMImage (not the real SDK): an image to share, by resource id.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
	private int mResId;

	public UMImage(Context context, int resId) {
		mResId = resId;
	}
}

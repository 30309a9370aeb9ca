// Stand-in for the Umeng social SDK's UMSocialService (not the real SDK; the share service is not
// rebuilt): keeps the share content; openShare opens nothing and returns.
package com.umeng.socialize.controller;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.media.UMImage;

import java.util.EnumMap;

public class UMSocialService {
	private SocializeConfig mConfig = new SocializeConfig();
	private EnumMap<SHARE_MEDIA, String> mWebSites = new EnumMap<SHARE_MEDIA, String>(SHARE_MEDIA.class);
	private String mShareContent;
	private UMImage mShareMedia;

	public SocializeConfig getConfig() {
		return mConfig;
	}

	public void setAppWebSite(SHARE_MEDIA platform, String url) {
		mWebSites.put(platform, url);
	}

	public void setShareContent(String content) {
		mShareContent = content;
	}

	public void setShareMedia(UMImage media) {
		mShareMedia = media;
	}

	public void openShare(Activity activity, boolean forceSso) {
	}
}

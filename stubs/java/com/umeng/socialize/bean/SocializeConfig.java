// Stand-in for the Umeng social SDK's SocializeConfig (not the real SDK; the share service is not
// rebuilt): keeps what it is given. No sign-on is ever started, so no handler waits for a result.
package com.umeng.socialize.bean;

import android.content.Context;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {
	private UMSsoHandler mSinaSsoHandler;
	private WXPlatformConfig mWXPlatform;
	private WXPlatformConfig mWXCirclePlatform;

	public void setSinaSsoHandler(UMSsoHandler handler) {
		mSinaSsoHandler = handler;
	}

	public WXPlatformConfig supportWXPlatform(Context context, String appId, String contentUrl) {
		mWXPlatform = new WXPlatformConfig();
		return mWXPlatform;
	}

	public WXPlatformConfig supportWXCirclePlatform(Context context, String appId, String contentUrl) {
		mWXCirclePlatform = new WXPlatformConfig();
		return mWXCirclePlatform;
	}

	public UMSsoHandler getSsoHandler(int requestCode) {
		// Always null, even after setSinaSsoHandler; Umeng's returns the handler matching
		// requestCode.
		return null;
	}
}

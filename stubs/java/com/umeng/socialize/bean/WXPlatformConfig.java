// Stand-in for the Umeng social SDK's WeChat platform settings, the object that
// SocializeConfig.supportWXPlatform/supportWXCirclePlatform return (not the real SDK): keeps the titles.
package com.umeng.socialize.bean;

public class WXPlatformConfig {
	private String mWXTitle;
	private String mCircleTitle;

	public void setWXTitle(String title) {
		mWXTitle = title;
	}

	public void setCircleTitle(String title) {
		mCircleTitle = title;
	}
}

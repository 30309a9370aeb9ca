// Stand-in for the Umeng social SDK's SHARE_MEDIA (not the real SDK): the share platforms named by the app.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	RENREN, QZONE
}

// Stand-in for the Umeng social SDK's UMSsoHandler (not the real SDK; no single sign-on is done):
// an authorisation result handed to it changes nothing.
package com.umeng.socialize.sso;

import android.content.Intent;

public class UMSsoHandler {
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}

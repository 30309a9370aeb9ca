// Stand-in for the Umeng social SDK's SinaSsoHandler (not the real SDK; no single sign-on is done).
package com.umeng.socialize.sso;

public class SinaSsoHandler extends UMSsoHandler {
}

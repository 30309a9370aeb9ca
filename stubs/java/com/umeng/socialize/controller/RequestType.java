// Stand-in for the Umeng social SDK's RequestType (not the real SDK).
package com.umeng.socialize.controller;

public enum RequestType {
	SOCIAL
}

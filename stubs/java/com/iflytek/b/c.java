// Stand-in for the iFlytek MSC SDK's internal parameter constants com.iflytek.b.c (not the real SDK).
package com.iflytek.b;

public class c {
	/** The empty parameter value. */
	public static final String a = "";
}

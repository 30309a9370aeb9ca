/*
 * Helpers for padding numbers and for hex conversion; the hex ones just call Utility.
 */
package com.midario.nfc.common;

/**
 * 数字与十六进制的转换
 */
public class Utils {

	/** 把value写成至少minLen位：padLeft为true在左边补pad，否则在右边补；不截断 */
	public static String int2str(int value, int minLen, boolean padLeft, char pad) {
		// e.g. value 7, minLen 3, pad '0' gives 007 with padLeft true and 700 with padLeft false.
		StringBuilder sb = new StringBuilder(String.valueOf(value));
		while (sb.length() < minLen) {
			if (padLeft) {
				sb.insert(0, pad);
			} else {
				sb.append(pad);
			}
		}
		return sb.toString();
	}

	/** 大写十六进制 */
	public static String byteArrayToHexString(byte[] data) {
		return Utility.hexString(data);
	}

	public static byte[] hexStringToByteArray(String hex) {
		return Utility.hex2byte(hex);
	}
}

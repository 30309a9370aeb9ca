/*
 * Builds the request signature by hashing appid, a colon and the timestamp with MD5, then writing
 * the 16 digest bytes as 32 lowercase hex digits.
 */
package com.syvezo.auth;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 令牌请求的签名：appid + ":" + 时间戳 的 MD5（小写十六进制）。服务端用同一算法核对。
 */
public class AuthUtil {

	public static String getAuthSign(long timestamp, String appid) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest((appid + ":" + timestamp).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns each byte into 0–255, so 0x0f prints as "0f" and 0x80 as
				// "80": always exactly two digits.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// MD5 and UTF-8 must exist on every Java platform, so these checked cases are rethrown
			// as unchecked errors and never reach callers.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}

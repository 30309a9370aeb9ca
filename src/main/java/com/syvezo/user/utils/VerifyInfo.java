/*
 * Two public fields: a phone number and its code.
 */
package com.syvezo.user.utils;

/**
 * 手机验证码请求/应答
 */
public class VerifyInfo {
	public String cellphone;
	public String registerCode;
}

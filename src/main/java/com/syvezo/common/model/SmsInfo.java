package com.syvezo.common.model;

/**
 * 一条短信
 */
public class SmsInfo {
	/** 短信内容 */
	public String smsBody;
}

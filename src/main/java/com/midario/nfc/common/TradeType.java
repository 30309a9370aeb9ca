/*
 * Byte codes for trade types, spaced by two from 0x00 to 0x0A. The comment above each field names
 * it in Chinese.
 */
package com.midario.nfc.common;

public class TradeType {
	//余额查询
	public static final byte NFCBAL = (byte)0x00;
	//消费通知
	public static final byte DEBIT = (byte)0x02;
	//圈存
	public static final byte TRANSFER = (byte)0x04;
	//已支付
	public static final byte PAYCOST = (byte)0x06;
	//查询付款码
	public static final byte QUERY = (byte)0x08;
	//记录请求
	public static final byte RECORD = (byte)0x0A;
}

/*
 * Byte codes for screens, from 0x64 to 0x72. SUCCESS at 0x70 sits between PASSWORD at 0x69 and
 * RECORD at 0x71, so the codes are not in declaration order.
 */
package com.midario.nfc.common;

public class OprationUI {
	//主页面
	public static final byte MAIN = (byte)0x64;
	
	public static final byte HELP = (byte)0x65;
	
	public static final byte TRANSFER = (byte)0x66;
	
	public static final byte DEBIT = (byte)0x67;
	
	public static final byte NFCBAL = (byte)0x68;
	
	public static final byte PASSWORD = (byte)0x69;
	
	public static final byte RECORD = (byte)0x71;
	
	public static final byte MOBKLF = (byte)0x72;
	
	public static final byte SUCCESS = (byte)0x70;
}

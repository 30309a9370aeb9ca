/*
 * Byte codes for two post servers. NFC is 0x1E (30), the same as Constants.MPOST.
 */
package com.midario.nfc.common;

public class POSTSERVER {
	public static final byte  NFC = (byte)0x1E;
	
	public static final byte  MALL = (byte)0x1F;
}

/*
 * Splits a raw APDU reply into data and status word.
 */
package com.midario.nfc.transfer;

/**
 * 卡片对一条APDU的应答：数据和最后两字节的状态字SW1SW2
 */
public class Response {

	private final byte[] data;

	private final int sw;

	public Response(byte[] raw) {
		// A reply shorter than 2 bytes gives empty data and status 0, so isOkey is false; 6A 82
		// alone gives empty data and 6A82.
		int n = raw.length - 2;
		data = new byte[Math.max(n, 0)];
		System.arraycopy(raw, 0, data, 0, data.length);
		sw = n < 0 ? 0 : ((raw[n] & 0xFF) << 8) | (raw[n + 1] & 0xFF);
	}

	public byte[] getBytes() {
		return data;
	}

	public int getSw() {
		return sw;
	}

	/** 状态字9000 */
	public boolean isOkey() {
		return sw == 0x9000;
	}
}

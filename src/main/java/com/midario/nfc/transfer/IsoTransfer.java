/*
 * Adapts an Android IsoDep tag to the Transfer used by PBOC, wrapping each reply in a Response;
 * IOExceptions from IsoDep, such as a lost tag, pass straight through.
 */
package com.midario.nfc.transfer;

import android.nfc.tech.IsoDep;

import java.io.IOException;

/**
 * 通过IsoDep(ISO 14443-4)与卡片交换APDU
 */
public class IsoTransfer implements Transfer {

	private final IsoDep iso;

	public IsoTransfer(IsoDep iso) {
		this.iso = iso;
	}

	@Override
	public boolean isConnect() {
		return iso.isConnected();
	}

	@Override
	public void connect() throws IOException {
		iso.connect();
	}

	@Override
	public void close() throws IOException {
		iso.close();
	}

	@Override
	public Response transceive(byte[] data) throws IOException {
		return new Response(iso.transceive(data));
	}
}

/*
 * Defines a connection to check, open and close, sending bytes and returning a Response.
 */
package com.midario.nfc.transfer;

import java.io.IOException;

public interface Transfer {
	public  boolean isConnect();

	public  void connect() throws IOException;

	public  void close() throws IOException;

	public  Response transceive(byte[] data)
			throws IOException;
}

// Stand-in for J2ME Polish's ZipUtil (de.enough.polish.util; not the real library): decompress with
// java.util.zip, taking gzip data, zlib data, or raw deflate data.
package de.enough.polish.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

public class ZipUtil {
	public static byte[] decompress(byte[] data) throws IOException {
		if (data.length >= 2 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b) {
			GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		}
		try {
			return inflate(data, false);
		} catch (IOException e) {
			return inflate(data, true);
		}
	}

	private static byte[] inflate(byte[] data, boolean raw) throws IOException {
		Inflater inflater = new Inflater(raw);
		try {
			// Raw deflate input gets one spare byte, as Inflater asks for with nowrap.
			inflater.setInput(raw ? Arrays.copyOf(data, data.length + 1) : data);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			while (!inflater.finished()) {
				int n = inflater.inflate(buf);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new IOException("truncated or unsupported deflate data");
				}
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} catch (DataFormatException e) {
			throw new IOException(e.getMessage());
		} finally {
			inflater.end();
		}
	}
}

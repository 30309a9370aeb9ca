/*
 * Holds one BER-TLV element and converts it to and from bytes. toBytes writes tag, length and
 * value. parse reads one element from a stream, so calling it until it returns null walks a run of
 * TLVs. The value array is stored and returned as given, not copied.
 */
package com.midario.nfc;

import com.midario.nfc.common.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 一个BER-TLV数据元：标签(十六进制大写，如"9F26")、值(原始字节)
 */
public class BelTLV {

	private final String flag;

	private final byte[] value;

	public BelTLV(String flag, byte[] value) {
		this.flag = flag;
		this.value = value;
	}

	public String getFlag() {
		return flag;
	}

	/** 值的原始字节；只有标签没有值时为null */
	public Object getValues() {
		return value;
	}

	/** 标签、长度、值的完整编码 */
	public byte[] toBytes() {
		byte[] v = value == null ? new byte[0] : value;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] tag = Utility.hex2byte(flag);
		out.write(tag, 0, tag.length);
		// Up to 127 takes one length byte, 128 to 255 take 81 and the length, larger values 82 and
		// two bytes, e.g. 300 gives 82 01 2C.
		if (v.length > 0xFF) {
			out.write(0x82);
			out.write(v.length >> 8);
		} else if (v.length > 0x7F) {
			out.write(0x81);
		}
		out.write(v.length & 0xFF);
		out.write(v, 0, v.length);
		return out.toByteArray();
	}

	/** 从流中读一个TLV(跳过标签前的00/FF填充)；流已结束时返回null，数据不完整时抛出IOException */
	public static BelTLV parse(InputStream in) throws IOException {
		int b = in.read();
		while (b == 0x00 || b == 0xFF) {
			b = in.read();
		}
		if (b < 0) {
			return null;
		}
		StringBuilder tag = new StringBuilder(Utility.hexString((byte) b));
		// Low five bits all set means more tag bytes follow, each with bit 8 set while another
		// comes, e.g. 9F 26 gives tag 9F26.
		if ((b & 0x1F) == 0x1F) {
			do {
				b = next(in);
				tag.append(Utility.hexString((byte) b));
			} while ((b & 0x80) != 0);
		}
		int len = next(in);
		if (len > 0x80) {
			int n = len & 0x7F;
			len = 0;
			for (int i = 0; i < n; i++) {
				len = (len << 8) | next(in);
			}
		} else if (len == 0x80) {
			throw new IOException("TLV " + tag + ": indefinite length");
		}
		byte[] value = new byte[len];
		for (int i = 0; i < len; i++) {
			value[i] = (byte) next(in);
		}
		return new BelTLV(tag.toString(), value);
	}

	private static int next(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new IOException("TLV truncated");
		}
		return b;
	}
}

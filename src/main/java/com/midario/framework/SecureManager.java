/*
 * Holds one process-wide session key and the key-exchange state, and supplies the ciphers used on
 * request and response fields. sessionKey creates the key on first use and then keeps it. Every
 * des and mac call without an explicit key, and every seed sent, therefore share that one key.
 * Is_NeedCreateSeed keeps returning the seed until ReSetSecure has seen OK and a session ID is
 * stored in the RMS.
 */
package com.midario.framework;

import com.midario.nfc.common.Utility;
import com.midario.nfcatm.config.NFCConfig;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 报文安全：字段加解密、会话密钥交换、签名。
 * 会话密钥(种子)是客户端随机生成的8字节DES密钥，写成16位十六进制串。在服务器确认收到(回应头X-HPKeyExchange: OK)
 * 并建立会话(X-HPSessionID)之前，每个请求都在X-HPKeyExchange头里带上用服务器公钥(NFCConfig.PUBLICKEY、
 * PUBLICEXP)RSA加密的种子；字段用这个密钥DES加密(PKCS5补位)，密文写成大写十六进制。
 */
public class SecureManager {

	private static final String SESSION_ID = "30X-HPSessionID";

	private static SecureManager mInstance;

	private String seed;

	private boolean exchanged;

	public static synchronized SecureManager getInstance() {
		if (mInstance == null) {
			mInstance = new SecureManager();
		}
		return mInstance;
	}

	private synchronized byte[] sessionKey() {
		if (seed == null) {
			seed = Utility.hexString(Utility.randomKey());
		}
		return Utility.hex2byte(seed);
	}

	/** mode 1：文本加密成十六进制密文；mode 0：解密回文本。key为null时用会话密钥；data为null时返回null */
	public String des(String data, int mode, byte[] key) {
		if (data == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(mode == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
					new SecretKeySpec(key != null ? key : sessionKey(), "DES"));
			if (mode == 1) {
				return Utility.hexString(cipher.doFinal(data.getBytes("UTF-8")));
			}
			// Any mode other than 1 decrypts: the hex text goes back to bytes, is deciphered and
			// read as UTF-8. A wrong key or bad hex surfaces as IllegalArgumentException.
			return new String(cipher.doFinal(Utility.hex2byte(data)), "UTF-8");
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** 还需要向服务器交换会话密钥时返回种子，否则返回null */
	public synchronized String Is_NeedCreateSeed() {
		sessionKey();
		if (exchanged && ClientEngine.getInstance().getRMSData(SESSION_ID) != null) {
			return null;
		}
		return seed;
	}

	/** 用服务器公钥RSA加密(PKCS#1)，返回大写十六进制 */
	public String rsaEnCrypt(byte[] data) {
		try {
			RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(NFCConfig.PUBLICKEY, 16),
					new BigInteger(NFCConfig.PUBLICEXP, 16));
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(spec));
			return Utility.hexString(cipher.doFinal(data));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** 服务器对密钥交换的回应：OK表示已收到种子，之后不再发送 */
	public synchronized void ReSetSecure(String keyExchange) {
		// Any other reply, including null, clears the flag, so the seed is sent again on the next
		// request.
		exchanged = "OK".equals(keyExchange);
	}

	/** 报文签名：会话密钥下DES-CBC的最后一块 */
	public String mac(String data, byte[] key) {
		try {
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			// Zero IV. PKCS5 padding makes the output a multiple of 8, e.g. 10 bytes of text give
			// 16, and bytes 8 to 15 are returned as 16 hex digits.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key != null ? key : sessionKey(), "DES"),
					new IvParameterSpec(new byte[8]));
			byte[] out = cipher.doFinal(data.getBytes("UTF-8"));
			return Utility.hexString(Arrays.copyOfRange(out, out.length - 8, out.length));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** 数据的CRC32校验值，8位十六进制 */
	public String CalcCRC(byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data);
		// %08X zero-pads, e.g. a CRC of 0x1A2B becomes 00001A2B.
		return String.format("%08X", crc.getValue());
	}
}

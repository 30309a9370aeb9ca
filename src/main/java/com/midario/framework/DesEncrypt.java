/*
 * Encrypts or decrypts one 8-byte DES block in ECB mode without padding; only the first 8 bytes of
 * data are used, any mode but 1 decrypts, and every failure comes out as IllegalStateException.
 */
package com.midario.framework;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 单块DES运算：8字节密钥、8字节数据，cryptMode 1为加密，0为解密
 */
public class DesEncrypt {

	public byte[] Des(byte[] key, byte[] data, int cryptMode) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(cryptMode == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
					SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
			return cipher.doFinal(data, 0, 8);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}

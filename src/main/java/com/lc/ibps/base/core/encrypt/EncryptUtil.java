/*
 * Turns Base64 ciphertext back into UTF-8 text using a fixed AES key held in the class, which
 * offers only static methods.
 */
package com.lc.ibps.base.core.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * <pre>
 * 描述：数据源密码解密（AES/ECB/PKCS5Padding，Base64 文本）
 * </pre>
 */
public class EncryptUtil {
	private static final String ALGORITHM = "AES/ECB/PKCS5Padding";
	// 16 字节密钥
	private static final byte[] KEY = "lc-ibps-db-key16".getBytes(StandardCharsets.UTF_8);

	private EncryptUtil() {
	}

	/**
	 * 解密
	 *
	 * @param str Base64 密文
	 * @return 明文
	 */
	public static String decrypt(String str) {
		try {
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			// Surrounding whitespace is trimmed before decoding. Malformed Base64 makes the
			// decoder throw IllegalArgumentException directly, and a bad block or bad padding is
			// wrapped below into that same type, so callers catch one exception type; a null
			// argument fails at trim with NullPointerException.
			byte[] bytes = cipher.doFinal(Base64.getDecoder().decode(str.trim()));
			return new String(bytes, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("Decrypt failed: " + e.getMessage(), e);
		}
	}
}

/*
 * Hashes a string's UTF-8 bytes with MD5 and renders the 16-byte digest as 32 lowercase hex
 * characters.
 */
package com.garririx.ticketing.common.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要。
 */
public class MD5Utils {

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * 计算字符串（UTF-8）的MD5，返回32位小写十六进制字符串。
	 */
	public static String encode(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(str.getBytes(Charset.forName("UTF-8")));
			char[] hex = new char[digest.length * 2];
			for (int i = 0; i < digest.length; i++) {
				// The mask after the shift drops the sign extension of Java's signed byte: the
				// byte 0xAB (-85) gives the high nibble a and the low nibble b.
				hex[i * 2] = HEX_DIGITS[(digest[i] >> 4) & 0x0f];
				hex[i * 2 + 1] = HEX_DIGITS[digest[i] & 0x0f];
			}
			return new String(hex);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}

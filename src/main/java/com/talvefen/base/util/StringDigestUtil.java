/*
 * Hashes strings with Commons Codec. Passwords become "*" plus the uppercase hex of SHA-1 applied
 * twice, and the MD5 helpers return lowercase hex.
 */
package com.talvefen.base.util;

import java.io.IOException;

import org.apache.commons.codec.digest.DigestUtils;

public class StringDigestUtil {

	/**
	 * 根据密码明文获得加密后的密码
	 * 
	 * @param plainPassword
	 *            密码明文
	 * @return 加密过的密码字符串
	 */
	public static String encodePassword(String plainPassword) {
		// encryptPassword 存入数据库的密码字符串 //规则：*号加40位密码hash值
		return "*"
				+ DigestUtils.shaHex(DigestUtils.sha(plainPassword))
						.toUpperCase();

	}

	public static String getMd5String(String origin) {
		// md5Hex always yields 32 lowercase hex characters.
		String resultString = DigestUtils.md5Hex(origin);
		return resultString;
	}

	public static String getMd5String(byte[] bytes) {
		String resultString = DigestUtils.md5Hex(bytes);
		return resultString;
	}

	/**
	 * Prints a sample MD5 digest, its length and the password encoding of that digest.
	 */
	public static void main(String[] args) throws IOException {
		String s = "qqqqqq";
		String s1 = StringDigestUtil.getMd5String(s);
		System.out.println(s1);
		System.out.println(s1.length());
		System.out.println(StringDigestUtil.encodePassword(s1));
	}
}

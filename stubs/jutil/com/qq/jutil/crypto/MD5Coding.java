// Stand-in for Tencent's jutil MD5Coding, which no registry serves: the MD5 as 32 lower-case hex digits.
package com.qq.jutil.crypto;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Coding {
	public static String encode2HexStr(byte[] data) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}

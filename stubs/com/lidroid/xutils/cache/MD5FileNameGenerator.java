// Stand-in for xUtils' MD5FileNameGenerator: the lower-case hex MD5 of a key.
package com.lidroid.xutils.cache;

import java.math.BigInteger;
import java.security.MessageDigest;

public class MD5FileNameGenerator {
	public String generate(String key) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			return String.valueOf(key.hashCode());
		}
	}
}

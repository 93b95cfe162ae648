package com.a.a.b.a.a;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the obfuscated disk-cache library that CacheStore uses: turns a key into a safe
 * file name, the lower-case hex SHA-256 of what the key feeds into the digest.
 */
public class d {

	public String a(com.a.a.b.a_2 key) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		key.a(digest);
		StringBuilder hex = new StringBuilder();
		for (byte b : digest.digest()) {
			hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return hex.toString();
	}
}

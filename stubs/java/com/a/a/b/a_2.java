package com.a.a.b;

import java.security.MessageDigest;

/**
 * Stand-in for the obfuscated disk-cache library that CacheStore uses: a cache key, which feeds
 * its identity into a digest.
 */
public interface a_2 {

	void a(MessageDigest messageDigest);
}

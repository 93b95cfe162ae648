package com.a.a.b.a.a;

import java.io.File;

/**
 * Stand-in for the obfuscated disk-cache library that CacheStore uses: a disk cache of files by
 * key, with a writer that fills the file of a new entry.
 */
public interface a {

	/** The file stored under the key, or null when there is none. */
	File a(com.a.a.b.a_2 key);

	/** Stores what the writer puts in the given file, if the writer returns true. */
	void a(com.a.a.b.a_2 key, a_2 writer);

	interface a_2 {

		boolean a(File file);
	}
}

package com.a.a.b.a.a;

import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the obfuscated disk-cache library that CacheStore uses: a least-recently-used
 * cache over a directory with a byte limit, keyed by the SHA-256 of the key. The work is done by
 * com.jakewharton:disklrucache, whose entry files are named "key.0" (and "key.0.tmp" while being
 * written).
 */
public class c implements a {

	private static final String TAG = "DiskCache";

	private final File directory;
	private final long maxSize;
	private final d keyDigester = new d();
	private DiskLruCache cache;

	public c(File directory, int maxSize) {
		this.directory = directory;
		this.maxSize = maxSize;
	}

	private synchronized DiskLruCache getCache() throws IOException {
		if (cache == null || cache.isClosed()) {
			cache = DiskLruCache.open(directory, 1, 1, maxSize);
		}
		return cache;
	}

	@Override
	public File a(com.a.a.b.a_2 key) {
		String safeKey = keyDigester.a(key);
		try {
			DiskLruCache.Snapshot snapshot = getCache().get(safeKey);
			if (snapshot == null) {
				return null;
			}
			snapshot.close();
			return new File(directory, safeKey + ".0");
		} catch (IOException e) {
			Log.w(TAG, "get " + safeKey, e);
			return null;
		}
	}

	@Override
	public void a(com.a.a.b.a_2 key, a_2 writer) {
		String safeKey = keyDigester.a(key);
		DiskLruCache.Editor editor = null;
		try {
			editor = getCache().edit(safeKey);
			// null: another writer holds this entry.
			if (editor == null) {
				return;
			}
			editor.newOutputStream(0).close();
			if (writer.a(new File(directory, safeKey + ".0.tmp"))) {
				editor.commit();
			}
		} catch (IOException e) {
			Log.w(TAG, "put " + safeKey, e);
		} finally {
			if (editor != null) {
				editor.abortUnlessCommitted();
			}
		}
	}
}

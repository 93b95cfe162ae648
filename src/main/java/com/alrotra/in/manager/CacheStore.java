/*
 * Keeps two on-disk stores under the app cache path, a pic directory and a view directory, plus a
 * small in-memory map. Raw bytes are read from the pic store by key, and bitmaps are written to it
 * as PNG. put writes a CacheEntry of timestamp, content type and bytes to the view store only when
 * the bytes parse as JSON, and to memory when asked. get looks in memory first and falls back to
 * the view store. The store objects, key digester and .nomedia check are created lazily under
 * their own locks, and put and get share one lock.
 */
package com.alrotra.in.manager;

import android.graphics.Bitmap;

import com.a.a.b.a.a.d;
import com.alrotra.in.core.AppState;
import com.alrotra.in.g.LruMap;
import com.alrotra.in.g.Logger;
import com.alrotra.in.g.StorageUtils;
import com.alrotra.in.g.StreamUtils;
import com.alrotra.in.g.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据缓存管理类
 */
public final class CacheStore {

	public static final String TAG = CacheStore.class.getSimpleName();

	private CacheStore() {
	}

	/** 缓存条目 */
	public static class CacheEntry implements Serializable {

		/**
		 * CacheEntry is written to the view store with Java serialization, so these fields make up
		 * the stored form.
		 */
		public long timestamp = 0;
		public String contentType;
		public byte[] data;

		CacheEntry(long timestamp, String contentType, byte[] data) {
			this.timestamp = timestamp;
			this.contentType = contentType;
			this.data = data;
		}
	}

	/**
	 * volatile lets the double-checked getters publish each store object, which is built on first
	 * use.
	 */
	private static volatile com.a.a.b.a.a.a pictureCache, viewCache;
	private static d keyDigester;

	/**
	 * The directory locks serialize the exists and mkdirs checks. The cache locks below guard only
	 * lazy creation.
	 */
	private static final ReentrantLock pictureDirLock = new ReentrantLock();
	private static final ReentrantLock viewDirLock = new ReentrantLock();

	private static final Object pictureCacheLock = new Object();
	private static final Object viewCacheLock = new Object();
	private static final Object keyDigesterLock = new Object();

	/**
	 * put and get both run under this lock, so a get never sees a put halfway between its disk and
	 * memory steps.
	 */
	private static final Object objectLock = new Object();

	private static boolean dirChecked = false;
	private static final Object dirCheckLock = new Object();

	private static String getPictureDir() {return StorageUtils.getCachePath(AppState.getAppContext()) + "/pic";}

	private static String getViewDir() {return StorageUtils.getCachePath(AppState.getAppContext()) + "/view";}

	private static void ensureNoMedia(){
		//必须sdcard中cache_dir建立一个空的.nomedia
		if(!dirChecked){
			synchronized (dirCheckLock){
				if (!dirChecked) {
					// The flag is set before the file is attempted, so a failed create is logged
					// and not retried in this process. Only the pic directory gets a .nomedia
					// file.
					dirChecked = true;

					File nomedia = new File(getPictureDir() + "/.nomedia");
					if (!nomedia.exists()) {
						try {
							nomedia.createNewFile();
						} catch (Exception e) {
							Logger.e(TAG, "", e);
						}
					}
				}
			}
		}
	}

	/** 保证缓存图片文件夹存在 */
	private static boolean ensurePictureDir() {
		return ensureDir(getPictureDir(), pictureDirLock);
	}

	/** 保证浏览缓存文件夹存在 */
	private static boolean ensureViewDir() {
		return ensureDir(getViewDir(), viewDirLock);
	}

	private static boolean ensureDir(String dirPath, ReentrantLock lock) {
		lock.lock();
		try {
			File cacheDir = new File(dirPath);
			// Returns true if the directory exists or was created, and false only when mkdirs
			// fails.
			if (cacheDir.exists())
				return true;
			else if (cacheDir.mkdirs())
				return true;
			else
				return false;
		} finally {
			lock.unlock();
		}
	}

	private static com.a.a.b.a.a.a getPictureCache() {
		if (pictureCache == null)
			synchronized (pictureCacheLock) {
				// The pic store gets 50 * 1024 * 1024 = 52,428,800 as its second argument. The
				// view store gets 10,485,760.
				if (pictureCache == null)
					pictureCache = new com.a.a.b.a.a.c(new File(getPictureDir()), 50 * 1024 * 1024);
			}
		return pictureCache;
	}

	/** 从移动缓存中读取某URL的数据 */
	public static byte[] loadBytes(String url) {

		// An empty or null URL returns null. So does a key with no file in the pic store.
		if (StringUtils.isEmptyOrNull(url)) {
			return null;
		}

		File file = getPictureCache().a(new CacheKey(url));
		if (file == null)
			return null;
		byte[] bytes = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			// Reads until the buffer is full or read returns -1. For 10 bytes, reads of 6 and then
			// 4 leave i at 10 and end the loop. If the stream ends early, the rest of the buffer
			// stays zero.
			int filesize = (int)file.length();
			bytes = new byte[filesize];
			int i = 0, len = 0;
			while (i < filesize && len >= 0) {
				i += len;
				len = fis.read(bytes, i, filesize - i);

			}
		} catch (Exception e) {
			bytes = null;
			Logger.e(TAG, "readCacheData", e);
		} catch (OutOfMemoryError e) {
			bytes = null;
			Logger.e(TAG, "readCacheData", e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					Logger.e(TAG, "", e);
				}
			}
		}
		return bytes;
	}

	public static void saveBitmap(final String key, final Bitmap bitmap) {

		// Nothing is written for an empty key or when the pic directory cannot be created. The
		// .nomedia check runs only after the directory exists.
		if (StringUtils.isEmptyOrNull(key) || !ensurePictureDir()) {
			return;
		}
		ensureNoMedia();
		try {
			getPictureCache().a(new CacheKey(key), new com.a.a.b.a.a.a.a_2() {
					@Override
					public boolean a(File file) {

						boolean result = false;
						FileOutputStream fos = null;
						try {
							fos = new FileOutputStream(file);
							// PNG is lossless, so compress ignores the quality argument 0. The
							// callback returns true only if compress and flush finished without an
							// IOException.
							bitmap.compress(Bitmap.CompressFormat.PNG, 0, fos);
							fos.flush();
							result = true;
						} catch (IOException e) {
							Logger.e(TAG, "writeCacheData:", e);
						} finally {
							if (fos != null) {
								try {
									fos.close();
								} catch (IOException e) {
									Logger.e(TAG, "", e);
								}
							}
						}
						return result;
					}
				});
		} catch (Exception e) {
			// Any exception from the store call is logged and swallowed, so callers get no signal
			// of failure.
			Logger.e(TAG, "", e);
		}
	}

	private static com.a.a.b.a.a.a getViewCache() {
		if (viewCache == null)
			synchronized (viewCacheLock) {
				if (viewCache == null) {
					viewCache = new com.a.a.b.a.a.c(new File(getViewDir()), 10 * 1024 * 1024);
				}
			}
		return viewCache;
	}

	private static String hashKey(String key) {
		// Memory-map keys are the string the digester returns for the CacheKey, not the raw key.
		return getKeyDigester().a(new CacheKey(key));
	}

	private static d getKeyDigester()	 {
		if (keyDigester == null)
			synchronized (keyDigesterLock) {
				if (keyDigester == null) {
					keyDigester = new d();			
				}
			}
		return keyDigester;
	}

	/** 保存到内存及本地 */
	public static void put(String key, long timestamp, String contentType, byte[] bytes, boolean memory) {
		// The entry goes to disk first, where only JSON is kept, and to memory only when asked. So
		// non-JSON bytes with memory false are not kept anywhere.
		synchronized (objectLock) { 
			putEntry(key, timestamp, contentType, bytes);

			if (memory) {
				putMemory(key, timestamp, contentType, bytes);
			}
		}
	}

	private static class CacheKey implements com.a.a.b.a_2 {

		private final String key;

		public CacheKey(String key) {
			this.key = key;
		}

		@Override
		public void a(MessageDigest messageDigester) {
			// Feeds the key's bytes, in the platform default charset, into the given digest.
			messageDigester.update(key.getBytes());
		}
	}

	/** 从内存及本地获取 */
	public static CacheEntry get(String key) {
		synchronized (objectLock) {
			// An empty or null key returns null without touching either store. A hit is cast to
			// CacheEntry.
			return StringUtils.isEmptyOrNull(key) ? null : (CacheEntry)findObject(key);
		}
	}

	private static void saveObject(final String key, final Serializable object) {
		if (StringUtils.isEmptyOrNull(key) || !ensureViewDir())
			return;
		getViewCache().a(new CacheKey(key), new com.a.a.b.a.a.a.a_2() {

			@Override
			public boolean a(File cacheFile) {
				boolean result = false;
				FileOutputStream fos = null;
				ObjectOutputStream oos = null;
				try {
					fos = new FileOutputStream(cacheFile);
					oos = new ObjectOutputStream(fos);
					oos.writeObject(object);
					oos.flush();
					// Becomes true only after the object has been written and flushed.
					result = true;
				} catch (IOException e) {
					    Logger.e(TAG, "writeCacheObjectData:", e);
				} finally {
					StreamUtils.closeQuietly(TAG, "oos", oos);
					StreamUtils.closeQuietly(TAG, "fos", fos);
				}
				return result;
			}
		});
	}

	private static Serializable findObject(String key) {
		Serializable result = null;
		if (!StringUtils.isEmptyOrNull(key)) {
			// Memory is checked first, and a miss reads the view store. A disk hit is not copied
			// back into memory.
			result = getFromMemory(key);
			if (result == null)
				result = readObjectFromDisk(key);
		}
		return result;
	}

	private static Serializable readObjectFromDisk(String key) {
		if (StringUtils.isEmptyOrNull(key))
			return null;
		File file = getViewCache().a(new CacheKey(key));
		if (file == null)
			return null;
		Serializable data = null;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			fis = new FileInputStream(file);
			ois = new ObjectInputStream(fis);
			// Any failure, including an unreadable file or an unknown class, is logged and gives
			// null. The streams close in reverse order of opening.
			data = (Serializable) ois.readObject();
		} catch (Exception e) {
			Logger.e(TAG, "readCacheFileData", e);
		} finally {
			StreamUtils.closeQuietly(TAG, "ois", ois);
			StreamUtils.closeQuietly(TAG, "fis", fis);
		}
		return data;
	}

	private static void putEntry(String key, long timestamp, String contentType, byte[] bytes) {
		// isJson runs only for a non-empty key.
		if (!StringUtils.isEmptyOrNull(key))
			if (isJson(bytes))//为json才缓存到本地
				saveObject(key, new CacheEntry(timestamp, contentType, bytes));
	}

	private static void putMemory(String key, long timestamp, String contentType, byte[] bytes) {
		if (!StringUtils.isEmptyOrNull(key))
			memoryCache.put(hashKey(key), new CacheEntry(timestamp, contentType, bytes));
	}

	/**
	 * Collections.synchronizedMap makes each single call synchronized. Keys are the digested
	 * strings from hashKey.
	 */
	private static final Map<String, Serializable> memoryCache = Collections.synchronizedMap(new LruMap<String, Serializable>(5, 10));

	private static Serializable getFromMemory(String key) {
		Serializable result = null;
		if (!StringUtils.isEmptyOrNull(key)) {
			String cacheKey = hashKey(key);
			if (memoryCache.containsKey(cacheKey)) {
				result = memoryCache.get(cacheKey);
			}
		}
		return result;
	}

	private static boolean isJson(byte[] bytes) {
		// The bytes are decoded as UTF-8 and accepted if they parse as an object or, failing that,
		// as an array. "[1,2]" fails JSONObject but passes JSONArray, while "hello" fails both and
		// returns false.
		String text = new String(bytes, Charset.forName("UTF-8"));
		try {
			new JSONObject(text);
		} catch (JSONException e1) {
			try {
				new JSONArray(text);
			} catch (JSONException e2) {
				return false;
			}
		}
		return true;
	}
	
	public static String cacheKey(String key) {
		// Prefixes the key, so abc becomes Cache_abc.
		return "Cache_" + key;
	}
}

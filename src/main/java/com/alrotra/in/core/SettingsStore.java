/*
 * Caches settings in memory over abstract read and write methods that a subclass implements for
 * its backing storage. Getters return a cached value when present; otherwise they read the store
 * and cache the result only when it differs from the default. Putters write the store and then the
 * cache under one lock, and loadAll copies everything read from the store into the cache.
 */
package com.alrotra.in.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings store.
 */
public abstract class SettingsStore {
    /**
     * Static, so put calls on every SettingsStore instance share one lock, while the cache map is
     * locked per instance.
     */
    private static final Object lock = new Object();
    private final HashMap<String, Object> cache = new HashMap<String, Object>();

    /**
     * Load all settings from store.
     * 
     * @return all settings
     */
    public final Map<String, Object> loadAll() {
        final Map<String, Object> settings = readAll();
        if (settings != null) {
            for (final Map.Entry<String, Object> entry : settings.entrySet()) {
                putCached(entry.getKey(), entry.getValue());
            }
        }
        return settings;
    }

    /**
     * Get value of a setting from the store in raw format.
     * 
     * @param key
     *            the key
     * @return the value
     */
    protected Object getRaw(String key) {
        // Returns null both for a missing key and for a key cached with a null value; callers
        // treat both as a miss.
        synchronized (cache) {
            if (cache.containsKey(key)) {
                return cache.get(key);
            }
        }
        return null;
    }

    /**
     * Put a key/value into cache.
     */
    private void putCached(String key, Object value) {
        synchronized (cache) {
            cache.put(key, value);
        }
    }

    public String getString(String key, String def) {
        String v = (String) getRaw(key);
        if (v == null) {
            // store the value from store into cache
            v = readString(key, def);
            // A value equal to the default is not cached, so a key holding its default is read
            // from the store on every call.
            if (v != null && !v.equals(def)) {
                putCached(key, v);
            }
        }
        return v;
    }

    public boolean getBoolean(String key, boolean def) {
        Object o = getRaw(key);
        Boolean v;
        if (o == null) {
            v = readBoolean(key, def);
            // Compares unboxed values: with default false, a stored true is cached and a stored
            // false is not.
            if (v != def)
                putCached(key, v);
        } else {
            // Cached values may be a Boolean from a put or whatever type loadAll read, so they are
            // parsed from their string form; any string other than "true", ignoring case, gives
            // false.
            v = Boolean.parseBoolean(o.toString());
        }
        return v;
    }

    public int getInt(String key, int def) {
        Object o = getRaw(key);
        Integer v;
        if (o == null) {
            v = readInt(key, def);
            if (v != def)
                putCached(key, v);
        } else {
            v = Integer.parseInt(o.toString());
        }
        return v;
    }

    public long getLong(String key, long def) {
        Object o = getRaw(key);
        Long v;
        if (o == null) {
            v = readLong(key, def);
            if (v != def)
                putCached(key, v);
        } else {
            v = Long.parseLong(o.toString());
        }
        return v;
    }

    public void putString(String key, String value) {
        // Holding the shared lock keeps each put's store write and cache update together, so two
        // concurrent puts cannot leave store and cache holding different values.
        synchronized (lock) {
            // store the value to store and cache
            writeString(key, value);
            putCached(key, value);
        }
    }

    public void putBoolean(String key, boolean value) {
        synchronized (lock) {
            // store the value to store and cache
            writeBoolean(key, value);
            putCached(key, value);
        }
    }

    public void putInt(String key, int value) {
        synchronized (lock) {
            // store the value to store and cache
            writeInt(key, value);
            putCached(key, value);
        }
    }

    public void putLong(String key, long value) {
        synchronized (lock) {
            // store the value to store and cache
            writeLong(key, value);
            putCached(key, value);
        }
    }

    protected abstract String readString(String key, String def);

    protected abstract int readInt(String key, int def);

    protected abstract long readLong(String key, long def);

    protected abstract Map<String, Object> readAll();

    protected abstract boolean readBoolean(String key, boolean def);

    protected abstract void writeInt(String key, int value);

    protected abstract void writeLong(String key, long value);

    protected abstract void writeString(String key, String value);

    protected abstract void writeBoolean(String key, boolean value);
}

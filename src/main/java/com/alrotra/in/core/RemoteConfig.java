/*
 * Holds the latest key/value config map and answers typed lookups from it, each falling back to a
 * default when its key is absent.
 */
package com.alrotra.in.core;

import com.alrotra.in.g.ParseUtils;

import java.util.HashMap;
import java.util.Map;

public class RemoteConfig {

    private static final String TAG = RemoteConfig.class.getSimpleName();
    /**
     * Volatile and replaced whole by update, never changed in place, so a reader sees either the
     * previous map or the new copy.
     */
    private static volatile Map<String, String> configCache = new HashMap();
    private static long cachedTime = 0L;

    /**
     * Replaces the config with the server's values (AmsSession.refreshConfig).
     */
    public static void update(Map<String, String> config) {
        configCache = new HashMap<String, String>(config);
        cachedTime = System.currentTimeMillis();
    }

    public static long getRefreshInterval() {
        long interval = 0L;
        if (configCache.containsKey("refrAmsIntv")) {
            String value = configCache.get("refrAmsIntv");
            interval = ParseUtils.parseLong(value);
        }
        // An absent key or a parsed value of zero or less gives 24 * 60 * 60 * 1000 = 86,400,000
        // ms, one day.
        return interval > 0L ? interval : 24 * 60 * 60 * 1000;
    }

    public static boolean isRvEnabled() {
        String rv = "1";

        if (configCache.containsKey("rv")) {
            rv = configCache.get("rv");
        }
        // An absent key counts as enabled; any stored value other than exactly "1", such as "0" or
        // "true", disables it.
        return "1".equals(rv);
    }

    public static long getNotifyInterval() {
        long interval = 0L;
        if (configCache.containsKey("checkNotifyIntv")) {
            String value = configCache.get("checkNotifyIntv");
            interval = ParseUtils.parseLong(value);
        }

        return interval > 0L ? interval : 24 * 60 * 60 * 1000;//24h
    }
}

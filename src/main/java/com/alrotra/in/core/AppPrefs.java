/*
 * Static preference accessors backed by the preference-type SettingsStore from StoreFactory. init
 * records the context, gets the store and writes the installed version code to "appVersionCode"
 * when it differs from the stored one. Every other method reads or writes one key through the
 * store and throws NullPointerException if init has not run.
 */
package com.alrotra.in.core;

import android.content.Context;

import com.alrotra.in.g.PackageUtils;

/**
 * Static facade over a preference-backed SettingsStore. init must run before any getter or setter.
 */
public final class AppPrefs {
    private static Context context;
    private static SettingsStore store;

    public static void init(Context context) {
        AppPrefs.context = context;
        store = StoreFactory.create(StoreFactory.StoreType.Preference, context);
        int currAppCode = PackageUtils.getVersionCode(context);
        // The stored default is 0, so a first run with version code 42 differs and writes 42;
        // later runs with 42 write nothing.
        if (currAppCode != getAppVersionCode()) {
            setAppVersionCode(currAppCode);
        }
    }

    private static int getAppVersionCode() {
        return store.getInt("appVersionCode", 0);
    }

    private static void setAppVersionCode(int versionCode) {
        store.putInt("appVersionCode", versionCode);
    }

    /**
     * Like every put setter, this writes both the backing store and the in-memory cache.
     */
    public static void setUpgradeFileInfo(String value) {
        store.putString("upgradeFileInfo", value);
    }

    public static String getUpgradeFileInfo() {
        return store.getString("upgradeFileInfo", "");
    }

    public static long getLastCheckNotify() {
        return store.getLong("lastCheckNotify", 0L);
    }

    public static void setLastCheckNotify(long lastCheckNotify) {
        store.putLong("lastCheckNotify", lastCheckNotify);
    }

    /**
     * False until markGuideShown stores true; nothing here sets it back.
     */
    public static boolean isGuideShowed() {
        return store.getBoolean("guideShowed", false);
    }

    public static void markGuideShown() {
        store.putBoolean("guideShowed", true);
    }

    public static long getLastRefreshAppUsage() {
        return store.getLong("lastRefreshAppUsage", 0L);
    }

    public static void setLastRefreshAppUsage(long lastRefresh) {
        store.putLong("lastRefreshAppUsage", lastRefresh);
    }
}

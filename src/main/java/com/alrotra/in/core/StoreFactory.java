/*
 * Maps a StoreType to a SettingsStore: Preference gives SharedPrefSettings.getInstance, and DB or
 * any other case gives SettingDbStore.getInstance.
 */
package com.alrotra.in.core;

import android.content.Context;

public class StoreFactory {
    enum StoreType {
        DB, Preference
    }

    public static SettingsStore create(StoreType type, Context context) {
        switch (type) {
            case DB:
                return SettingDbStore.getInstance(context);
            case Preference:
                return SharedPrefSettings.getInstance(context);
            default:
                return SettingDbStore.getInstance(context);
        }
    }
}

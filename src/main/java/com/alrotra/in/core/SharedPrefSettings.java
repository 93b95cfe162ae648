/*
 * Implements the settings store on Android shared preferences: typed reads and writes use the
 * preferences file, while readAll also merges in the Ams file. One lazily built instance keeps
 * both SharedPreferences objects in static fields. Building it also probes the preferences XML
 * file on disk and reports its access state to Tracker unless the file is both readable and
 * writable.
 */
package com.alrotra.in.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.alrotra.in.g.Tracker;
import com.alrotra.in.g.Logger;

import java.io.File;
import java.util.Map;

public final class SharedPrefSettings extends SettingsStore {
    private static SharedPrefSettings instance = null;
    private static final Object instanceLock = new Object();
    private static SharedPreferences prefs;
    private static SharedPreferences amsPrefs;


    public static SharedPrefSettings getInstance(Context context) {
        synchronized (instanceLock){
            if(null == instance){
                instance = new SharedPrefSettings(context);
            }
            return instance;
        }
    }


    private SharedPrefSettings(Context context) {
        if (context != null) {
            // Before Honeycomb MODE_PRIVATE is used; from Honeycomb on, MODE_MULTI_PROCESS makes a
            // later getSharedPreferences call reload the file if another process changed it.
            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB){
                prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
                amsPrefs = context.getSharedPreferences("Ams", Context.MODE_PRIVATE);
            } else{
                prefs = context.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
                amsPrefs = context.getSharedPreferences("Ams", Context.MODE_MULTI_PROCESS);
            }

            String sharePreferenceName ="preferences";
            String processName ="processName";

            int state = getPrefsFileState(sharePreferenceName);
            Logger.i("setting","isSharePreferenceFileCanRead:"+state+" in o"+processName );
            // State 3 means the file exists and is both readable and writable; every other state,
            // including a missing file or folder, is reported.
            if(state!= 3)
                Tracker.logFileStatus(sharePreferenceName, state, processName);

        }
    }

    /**
     * @return -1 without a context, -2 on error, 4 if only the shared_prefs folder exists,
     * otherwise 1 when the file is readable plus 2 when it is writable
     */
    private int getPrefsFileState(String spName) {
        int sharefileState = -1;

        Context appContext = AppState.getContext();
        if (appContext == null)
            appContext = AppState.getAppContext();

        if (appContext != null) {
            try {
                // The shared_prefs folder is looked up beside the app's files directory, under the
                // parent of getFilesDir().
                File file = new File(appContext.getFilesDir().getParentFile(), "shared_prefs");
                if (file.exists()) {
                    sharefileState = 4;
                    File prefFile = new File(file, spName + ".xml");

                    if (prefFile.exists()) {
                        // The two flags add up: readable only gives 1, writable only 2, both 3,
                        // and an existing file with neither gives 0.
                        sharefileState = 0;
                        if (prefFile.canRead()) {
                            sharefileState += 1;
                        }
                        if (prefFile.canWrite()) {
                            sharefileState += 2;
                        }
                    }
                }
            } catch (Exception e) {
                Logger.e("SharePreferenceCheckUtil", "isSharePreferenceFileCanRead", e);
                sharefileState = -2;
            }
        }

        return sharefileState;
    }

    @Override
    protected int readInt(String key,int def){
        return prefs.getInt(key,def);
    }
    @Override
    protected long readLong(String key,long def){
        return prefs.getLong(key,def);
    }
    @Override
    protected String readString(String key,String def){
        return prefs.getString(key,def);
    }
    @Override
    protected boolean readBoolean(String key,boolean def){
        return prefs.getBoolean(key,def);
    }

    @Override
    protected void writeInt(String key, int value){
        // commit writes synchronously, so the value is on disk when the call returns.
        prefs.edit().putInt(key,value).commit();
    }

    @Override
    protected void writeLong(String key, long value){
        prefs.edit().putLong(key,value).commit();
    }
    @Override
    protected void writeString(String key, String value){
        prefs.edit().putString(key,value).commit();
    }
    @Override
    protected void writeBoolean(String key, boolean value){
        prefs.edit().putBoolean(key,value).commit();
    }


    @Override
    public Map readAll() {
        Map prefsMap = prefs.getAll();
        Map amsPrefsMap = amsPrefs.getAll();
        // Entries from Ams are added over those from preferences, so for a key present in both the
        // Ams value is returned; readInt and the other typed reads never see Ams values.
        prefsMap.putAll(amsPrefsMap);

        return prefsMap;
    }
}

/*
 * Keeps settings as text rows behind the settings content provider. Each typed read runs its own
 * query for the row whose key column matches and converts the value column. Each write goes
 * through writeValue, which updates an existing row or inserts a new one. One instance is built
 * lazily under storeLock; its constructor keeps the context and resolver in static fields, calls
 * the inherited loadAll, and then migrateLegacyPrefs.
 */
package com.alrotra.in.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.alrotra.in.g.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Settings store backed by {@link SettingProvider}. On first use the values kept in
 * {@link SharedPrefSettings} are copied into the database.
 */
public final class SettingDbStore extends SettingsStore {


    private static  Context appContext = null;
    private static  ContentResolver resolver = null;
    private static final Object storeLock = new Object();
    private static SettingDbStore instance = null;


    /**
     * Only the first call's context is used; later calls get the same instance whatever context
     * they pass. The constructor runs inside storeLock, so two concurrent first callers cannot
     * build two stores.
     */
    public static SettingDbStore getInstance(Context context){
        synchronized (storeLock) {
            if (null == instance) {
                instance = new SettingDbStore(context);
            }
            return instance;
        }
    }


    private SettingDbStore(Context context) {
        appContext = context;
        resolver = appContext.getContentResolver();
        loadAll();
        migrateLegacyPrefs();
    }



    /**
     * Answers true from getRaw without touching the database when it can, and otherwise queries
     * the provider. A freshly returned cursor sits before its first row, so isAfterLast is false
     * exactly when at least one row matched; a null cursor counts as absent.
     */
    public boolean hasKey(String key){
        if(null != (getRaw(key))) return true;
        Cursor c = resolver.query(
                SettingProvider.CONTENT_URI,
                null,
                selectionFor(key),
                null,
                null
        );
        try {
            return null != c && !c.isAfterLast();
        } finally {
            if (null != c) {
                c.close();
            }
        }

    }

    @Override
    protected int readInt(String key, int def){

        Cursor c = resolver.query(
                SettingProvider.CONTENT_URI,
                null,
                selectionFor(key),
                null,
                null
        );
        try {
            if (null != c && c.moveToFirst()) {
                // The value column is TEXT, so getInt relies on SQLite converting the stored text;
                // a row written as "42" reads back as 42.
                return c.getInt(c.getColumnIndexOrThrow(SettingProvider.COL_VALUE));
            } else {
                return def;
            }
        }finally {
            if(null != c)
                c.close();
        }
    }

    @Override
    protected long readLong(String key, long def){
        Cursor c = resolver.query(
                SettingProvider.CONTENT_URI,
                null,
                selectionFor(key),
                null,
                null
        );
        try {
            if (null != c && c.moveToFirst()) {
                return c.getLong(c.getColumnIndexOrThrow(SettingProvider.COL_VALUE));
            } else {
                return def;
            }
        }finally {
            if(null != c)
                c.close();
        }
    }

    @Override
    protected String readString(String key,String def){
        Cursor c = resolver.query(
                SettingProvider.CONTENT_URI,
                null,
                selectionFor(key),
                null,
                null
        );
        try {
            if (c !=null && c.moveToFirst()) {
                return c.getString(c.getColumnIndexOrThrow(SettingProvider.COL_VALUE));
            } else {
                return def;
            }
        }finally {
            if(null != c)
                c.close();
        }
    }

    @Override
    protected boolean readBoolean(String key,boolean def){
        Cursor c = resolver.query(
                SettingProvider.CONTENT_URI,
                null,
                selectionFor(key),
                null,
                null
        );
        try {
            if (c !=null && c.moveToFirst()) {
                // Values are written as String.valueOf text, so true is stored as "true";
                // Boolean.parseBoolean gives false for any other text, including "1" or "null".
                return Boolean.parseBoolean(c.getString(c.getColumnIndexOrThrow(SettingProvider.COL_VALUE)));
            } else {
                return def;
            }
        }finally {
            if(null != c)
                c.close();
        }
    }

    /**
     * Every type is stored as its String.valueOf text; for example, 42L becomes "42" and a null
     * String becomes "null". The hasKey check and the write are held together under storeLock, so
     * two writers in this process cannot both take the insert branch for one key. The key column
     * is UNIQUE, so a second insert would be rejected. Write failures are only logged.
     */
    private void writeValue(String key, Object value){

        ContentValues values = new ContentValues();
        values.put(SettingProvider.COL_NAME,key);
        values.put(SettingProvider.COL_VALUE,String.valueOf(value));
        synchronized (storeLock){
            try {
                if (hasKey(key)) {
                    resolver.update(SettingProvider.CONTENT_URI, values, selectionFor(key), null);
                } else {
                    resolver.insert(SettingProvider.CONTENT_URI, values);
                }
            } catch (Exception e){
                Logger.e("SettingDb", "Failed to write to db");
            }
        }

    }



    private void migrateLegacyPrefs(){
        // need_migration is written as false before any row is copied, so the copy below is not
        // attempted again from a later construction.
        boolean needMigration = getBoolean("need_migration",true);
        if(needMigration) {
            putBoolean("need_migration",false);
        }else{
            return;
        }
        SettingsStore settings = SharedPrefSettings.getInstance(appContext);
        Map<String,Object> value = settings.loadAll();
        if(null != value) {
            int size = value.size();
            if (size > 0) {
                // Every value, whatever its type in the preferences, becomes String.valueOf text,
                // as writeValue stores it; for example an int 5 becomes "5" and a boolean false
                // becomes "false".
                ContentValues[] cvs = new ContentValues[size];
                Iterator<Map.Entry<String, Object>> iter = value.entrySet().iterator();
                for (int i = 0; i < size; i++) {
                    Map.Entry<String, Object> entry = iter.next();
                    cvs[i] = new ContentValues();
                    cvs[i].put(SettingProvider.COL_NAME, String.valueOf(entry.getKey()));
                    cvs[i].put(SettingProvider.COL_VALUE, String.valueOf(entry.getValue()));

                }
                // The provider has no bulkInsert of its own, so the ContentProvider default
                // inserts the rows one at a time. A key already in the table, such as
                // need_migration written above, hits the UNIQUE key column and is not inserted, so
                // database values win over preference values.
                resolver.bulkInsert(SettingProvider.CONTENT_URI, cvs);
            }
        }


    }

    @Override
    protected void writeInt(String key, int value){
        writeValue(key,value);

    }

    @Override
    protected void writeLong(String key, long value){
        writeValue(key,value);
    }

    @Override
    protected void writeString(String key, String value){
        writeValue(key,value);
    }

    @Override
    protected void writeBoolean(String key, boolean value){
        writeValue(key,value);
    }

    @Override
    protected Map<String, Object> readAll() {
        // Returns null when the provider gives no cursor, otherwise a map of every key to its
        // value text; nothing is converted back, so a stored long comes back as a String such as
        // "42".
        HashMap<String, Object> settings = null;
        Cursor cursor = resolver.query(
                SettingProvider.CONTENT_URI,
                new String[]{SettingProvider.COL_NAME,SettingProvider.COL_VALUE},
                null,
                null,
                null
        );
        if (cursor != null) {
            settings = new HashMap<String, Object>();
            while (cursor.moveToNext()) {
                settings.put(
                        cursor.getString(cursor
                                .getColumnIndexOrThrow(SettingProvider.COL_NAME)),
                        cursor.getString(cursor
                                .getColumnIndexOrThrow(SettingProvider.COL_VALUE)));
            }
            cursor.close();
        }
        return settings;
    }

    // Quotes in the key are doubled so the key stays a single SQL string literal.
    private  String selectionFor(String key) {
        // For example, the key it's yields key='it''s'; a null key becomes the literal text null.
        return SettingProvider.COL_NAME + "='" + String.valueOf(key).replace("'", "''") + "'";
    }

}

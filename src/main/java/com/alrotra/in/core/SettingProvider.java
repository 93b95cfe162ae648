/*
 * Exposes one SQLite table of settings through a content provider, with one row per key holding
 * its text value and the time of its last insert or update. Two URI shapes are matched: the whole
 * table, and one row addressed by its numeric id after the table path. insert accepts only the
 * table URI, while query, update and delete accept both and, for a row URI, add an id condition to
 * the caller's selection. The nested helper creates the table, migrates a version 1 table by
 * keeping the newest row per key, and rebuilds it on downgrade. A successful insert and every
 * update or delete notify observers of the URI used.
 */
package com.alrotra.in.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.alrotra.in.g.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class SettingProvider extends ContentProvider {

    public static final String AUTHORITY = "com.lenovo.appshot.row.common";
    public static final String COL_NAME = "key";
    public static final String COL_VALUE = "value";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY +
            "/settings");
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    public static final String  TABLE_NAME          =   "settings";

    /**
     * SimpleDateFormat is not thread-safe and provider calls can arrive on several binder threads,
     * so insert and update format timestamps only while holding this object's monitor.
     */
    SimpleDateFormat dateFormat  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    static{
        // Code 1 matches the bare settings path and code 2 one numeric id below it, such as
        // settings/7; every switch below branches on these two numbers.
        uriMatcher.addURI(AUTHORITY, "settings", 1);
        uriMatcher.addURI(AUTHORITY, "settings/#", 2);
    }

    private SQLiteOpenHelper 	dbHelper;

    private static final int    DATABASE_VERSION                =   2;


    private static final String DATABASE_NAME                   =   "store_settings.db";

    /**
     * SQLiteOpenHelper runs onCreate, onUpgrade or onDowngrade inside one transaction when the
     * stored version differs from DATABASE_VERSION, so a thrown SQLException leaves the database
     * at its old version.
     */
    private final class SettingDbHelper extends SQLiteOpenHelper {


        public SettingDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger.e("SettingProvider", "populating new database");
            createTable(db);
        }

        /**
         * Upgrades the database when the version changes
         * @param db the SQLiteDatabase
         * @param oldV the old database version
         * @param newV the new database version
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
            // A version 1 database going to 2 is migrated in place with its data; the branch for
            // version 0 recreates the table empty.
            if(oldV == 0){
                if(newV != 1){
                    Logger.i("SettingProvider", "Upgrading settings database from version " +
                            "1" + " to " +
                            newV +
                            ", which will destroy all old data");

                    dropTable(db, TABLE_NAME);
                    createTable(db);
                }
            }else if(oldV == 1){
                if (newV == 2){
                    migrateTable(db);
                }
            }


        }

        /**
         * Recreates the database when a downgrade is required
         * @param db The database
         * @param oldV The old version
         * @param newV The new version
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldV, int newV){
            // Any downgrade discards all stored settings and starts with an empty table.
            dropTable(db, TABLE_NAME);
            createTable(db);
        }

    }
    private void migrateTable(SQLiteDatabase db){

        try {

            // The old table is moved aside so the new one, with its UNIQUE key column, can take
            // the name.
            db.execSQL("ALTER TABLE " + TABLE_NAME + " RENAME TO " + "temp_old_db");

            //New table
            createTable(db);
            // Copy over only the newest row of each key
            String insertSql = "INSERT INTO "+ TABLE_NAME+ "("
                    + COL_NAME
                    + "," +COL_VALUE
                    + "," +"time_stamp"
                    +") "+"SELECT "
                    + COL_NAME
                    + "," +COL_VALUE
                    + "," +"time_stamp"
                    +" FROM " +
                    "temp_old_db a "
                    + "WHERE NOT EXISTS(SELECT 1 FROM"
                    +" temp_old_db b "
                    +"WHERE "
                    + "a."+COL_NAME+" = "+"b."+COL_NAME
                    +" AND "
                    +"a."+"id"+" < "+"b."+"id"
                    +")"
                    ;
            // The old table may hold several rows per key, which the UNIQUE column would reject; a
            // row is copied only when no row of the same key has a larger id, so rows id 3 and id
            // 5 for key a yield just the id 5 row.
            db.execSQL(insertSql);
            //Drop old table
            dropTable(db, "temp_old_db");

        } catch (SQLException e) {
            Logger.e("SettingProvider","couldn't alterTable table", e);
            // Rethrown so the helper's transaction is not marked successful and the rename and any
            // partial copy roll back.
            throw e;
        }

    }
    /**
     * key is UNIQUE, so at most one row exists per key and a second insert of the same key fails;
     * id is AUTOINCREMENT, so a larger id always means a later insert, which migrateTable relies
     * on.
     */
    private void createTable(SQLiteDatabase db) {
        try {
            db.execSQL("CREATE TABLE " + TABLE_NAME + "("

                    + "id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + COL_NAME + " TEXT UNIQUE, "
                    + "time_stamp" + " TEXT, "
                    + COL_VALUE + " TEXT" +
                    "); "
            );
        } catch (SQLException ex) {
            Logger.e("SettingProvider","couldn't create table in downloads database");
            throw ex;
        }
    }
    private void dropTable(SQLiteDatabase db, String tableName) {
        try {
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
        } catch (SQLException ex) {
            Logger.e("SettingProvider", "couldn't drop table in database");
            throw ex;
        }
    }


    /**
     * Returns a directory type for the table URI and an item type for a row URI; any other URI
     * throws IllegalArgumentException.
     */
    @Override
    public String getType(Uri uri) {
        String type;
        switch (uriMatcher.match(uri)) {
            case 1:
                type = "vnd.android.cursor.dir/vnd.bajiebuy.settings";
                break;

            case 2:
                type = "vnd.android.cursor.item/vnd.bajiebuy.settings";
                break;

            default:
                Logger.d("SettingProvider", "calling getType on an unknown URI: " + uri);
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return type;
    }


    /**
     * getAsString turns a non-string value into its text, so an int 5 becomes "5"; a missing or
     * null value is left out rather than stored as NULL.
     */
    private static void copyString(String key, ContentValues from, ContentValues to) {
        String value = from.getAsString(key);
        if (value != null) {
            to.put(key, value);
        }
    }


    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri ret = null;
        long rowID = -1;
        SQLiteDatabase db = dbHelper.getWritableDatabase();


        if(uriMatcher.match(uri)!=1){
            Logger.d("SettingProvider",	"calling insert on an unknown/invalid URI: " + uri);
            throw new IllegalArgumentException( "Unknown/Invalid URI " + uri);
        }

        ContentValues filteredValues = new ContentValues();
        // Only key and value pass the filter; a caller-supplied id or time_stamp is dropped, and
        // time_stamp is set here instead.
        copyString(COL_NAME, values, filteredValues);
        copyString(COL_VALUE, values, filteredValues);

        synchronized (dateFormat) {
            filteredValues.put("time_stamp", dateFormat.format(new Date()));
        }

        try {
            // SQLiteDatabase.insert reports a conflict such as a duplicate key by returning -1
            // rather than throwing, so that case reaches the failure branch below.
            rowID = db.insert(TABLE_NAME, null, filteredValues);
        }catch (SQLException e){
            Logger.e("SettingProvider","insert error", e);
        }


        if(rowID != -1){
            // The new row's URI is returned, for example CONTENT_URI/12 for row 12; on failure
            // null is returned and nobody is notified.
            ret = Uri.parse(CONTENT_URI + "/" + rowID);
            getContext().getContentResolver().notifyChange(uri, null);
        }
        else{
            Logger.d("SettingProvider","couldn't insert into settings database");
        }

        return ret;
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file is opened by the first getReadableDatabase or
        // getWritableDatabase call, which also runs any create or upgrade.
        dbHelper = new SettingDbHelper(getContext());

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        if(db == null){
            Logger.e("SettingProvider","cannot get readable database");
            return null;
        }

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri)) {
            case 1:
                qb.setTables(TABLE_NAME);
                break;
            case 2:
                qb.setTables(TABLE_NAME);
                // For a row URI the path segments are settings and the id, so get(1) is the id;
                // the # pattern already ensures it is digits.
                qb.appendWhere("id" + "=");
                qb.appendWhere(uri.getPathSegments().get(1));
                break;

            default:
                Logger.d("SettingProvider","querying unknown URI: " + uri);
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Builds a one-line description of the request for the log; it does not change the query.
        StringBuilder myWhere = new StringBuilder();
        myWhere.append("starting query, ");

        if (projection == null) {
            myWhere.append("projection is null; ");
        } else if (projection.length == 0) {
            myWhere.append("projection is empty; ");
        } else {
            for (int i = 0; i < projection.length; ++i) {
                myWhere.append("projection[");
                myWhere.append(i);
                myWhere.append("] is ");
                myWhere.append(projection[i]);
                myWhere.append("; ");
            }

        }
        myWhere.append("selection is ");
        myWhere.append(selection);
        myWhere.append("; ");

        if (selectionArgs == null) {
            myWhere.append("selectionArgs is null; ");
        } else {
            if (selectionArgs.length == 0) {
                myWhere.append("selectionArgs is empty; ");
            } else {
                for (int i = 0; i < selectionArgs.length; ++i) {
                    myWhere.append("selectionArgs[");
                    myWhere.append(i);
                    myWhere.append("] is ");
                    myWhere.append(selectionArgs[i]);
                    myWhere.append("; ");
                }
            }
        }
        myWhere.append("sort is ");
        myWhere.append(sortOrder);
        myWhere.append(".");
        Logger.e("SettingProvider", myWhere.toString());


        // SQLiteQueryBuilder ANDs the appendWhere id condition with the caller's selection, so a
        // row URI returns at most its own row.
        Cursor ret = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        if(ret	!= null){
            // Cursors are registered on the queried URI, so notifyChange from insert, update and
            // delete reaches them.
            ret.setNotificationUri(getContext().getContentResolver(), uri);
            Logger.e("SettingProvider","created cursor " + ret);
        }
        else{
            Logger.d("SettingProvider","query failed in settings database");
        }


        return ret;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rows			=0;
        String myWhere;


        switch (uriMatcher.match(uri)){
            case 1:
            case 2:
                // For example, selection key='a' on settings/7 gives ( key='a' ) AND  ( id = 7 ),
                // settings/7 with no selection gives just the id condition, and the table URI with
                // no selection gives an empty string, which SQLiteDatabase.update treats as no
                // WHERE clause, touching every row.
                myWhere = "";

                if (selection != null) {
                    if (uriMatcher.match(uri)	==1) {
                        myWhere += "( " + selection + " )";
                    }
                    else {
                        myWhere += "( " + selection + " ) AND ";
                    }
                }

                // If this is a row URI, limit the update to the specified row
                switch (uriMatcher.match(uri)) {
                    // a valid URI with a path segment appended is only valid for single
                    // rows
                    case 2:
                        // Long.parseLong throws NumberFormatException on a digit string too long
                        // for a long; after this the case falls into default, which only breaks.
                        long rowID = Long.parseLong(uri.getPathSegments().get(1));
                        myWhere += " ( " + "id" + " = " + rowID + " ) ";

                    default:
                        break;
                }

                // An empty ContentValues skips the update and returns 0, yet observers are still
                // notified below. time_stamp is added to the caller's own ContentValues, and
                // unlike insert the supplied columns are not filtered.
                if (values.size() > 0) {
                    try {
                        synchronized (dateFormat) {
                            values.put("time_stamp", dateFormat.format(new Date()));
                        }
                        rows = db.update(TABLE_NAME, values, myWhere, selectionArgs);
                    }catch (SQLiteException e){
                        Logger.e("SettingProvider","update error", e);
                    }
                }



                getContext().getContentResolver().notifyChange(uri, null);

                break;

            default:
                Logger.d("SettingProvider","updating unknown/invalid URI: " + uri);
                throw new UnsupportedOperationException("Cannot update URI: " + uri);
        }

        return rows;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;
        String myWhere ;
        int uriCode = uriMatcher.match(uri);

        switch (uriCode) {
            case 1:
            case 2:
                // If specific SQL has been supplied, this is where it is added
                // into the
                // query statement.
                if (where != null) {
                    if (uriMatcher.match(uri)	==1) {
                        myWhere = "( " + where + " )";
                    }
                    else {
                        myWhere = "( " + where + " ) AND ";
                    }
                }
                else {
                    myWhere = "";
                }

                // If this is a row URI, limit the deletion to the specified row
                switch (uriMatcher.match(uri)) {
                    case 2:
                        long rowID = Long.parseLong(uri.getPathSegments().get(1));
                        myWhere += " ( " + "id" + " = " + rowID + " ) ";

                    default:
                        break;
                }

                // With a null where on the table URI the clause is empty and SQLiteDatabase.delete
                // removes every row. SQL errors are not caught here and reach the caller; the
                // returned count is the number of rows removed.
                count = db.delete(TABLE_NAME, myWhere, whereArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;


            default:
                Logger.d("SettingProvider","deleting unknown/invalid URI: " + uri);
                throw new UnsupportedOperationException("Cannot delete URI: " + uri);
        }



        return count;
    }

}

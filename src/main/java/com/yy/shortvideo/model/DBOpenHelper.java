/*
 * Defines the local SQLite schema for videos, with one row per local file path, and moves older
 * databases to it. SQLiteOpenHelper calls onCreate for a fresh database and onUpgrade when the
 * stored version is below VERSION. Both paths run the same CREATE_TABLE. The column-name constants
 * are also the keys SQLiteManager uses to read and write rows.
 */
package com.yy.shortvideo.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBOpenHelper extends SQLiteOpenHelper {

    private static final String TAG = "DBOpenHelper";

    public static final String VID = "vid";
    public static final String VIDEO_URL = "videoUrl";
    public static final String FRONT_PAGE_URL = "frontPageUrl";
    public static final String VIDEO_LOCAL_PATH = "videoLocalPath";
    public static final String TITLE = "title";
    public static final String FRONT_PAGE_TIME = "frontPageTime";
    public static final String STATUS = "status";
    public static final String PUBLISHTIME = "publishTime";



    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on devices holding an older database, so
     * each new version needs its own step there.
     */
    private static final int VERSION = 2;



    public DBOpenHelper(Context context) {
        super(context ,"shortvideo_db", null,VERSION);
    }

    /**
     * videoLocalPath is the primary key, so a second row for the same path is rejected.
     */
    private static final String CREATE_TABLE = "create table shortvideo_tbl ( "
            + VIDEO_LOCAL_PATH + " text primary key not null, "
            + VID + " text, "
            + FRONT_PAGE_URL + " text, "
            + VIDEO_URL + " text, "
            + TITLE + " text, "
            + FRONT_PAGE_TIME + " Integer, "
            + STATUS + " Integer, "
            + PUBLISHTIME + " text "
            + ")";


    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        try {
            sqLiteDatabase.execSQL(CREATE_TABLE);
        } catch (Exception e){
            Log.e(TAG, "failed to create:", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Only databases older than version 2 are rebuilt; others pass through unchanged.
        if (oldVersion < 2) {
            try {
                DatabaseVersionManagement.UpgradedVersion1To2(sqLiteDatabase);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static class DatabaseVersionManagement {
        /**
         * Rebuilds the table by renaming it to temp_tbl, creating the new schema and copying the
         * six shared columns back. frontPageTime and publishTime stay null for copied rows. The
         * first drop clears any temp_tbl left from an earlier run, which would otherwise make the
         * rename fail.
         */
        public static void UpgradedVersion1To2(SQLiteDatabase db) {
            try {
                db.execSQL("drop table if exists temp_tbl");
                db.execSQL("alter table shortvideo_tbl rename to temp_tbl");
                db.execSQL("drop table if exists shortvideo_tbl");
                db.execSQL(CREATE_TABLE);
                db.execSQL("insert into shortvideo_tbl (videoLocalPath, vid, frontPageUrl, videoUrl, title, status )  select videoLocalPath, vid, frontPageUrl, videoUrl, title, status from temp_tbl");
                db.execSQL("drop table if exists temp_tbl");
            } catch (Exception e){
                Log.e(TAG, "failed to upgrad:", e);
            }
        }
    }

}

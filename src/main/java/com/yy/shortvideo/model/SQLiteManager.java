/*
 * Stores VideoInfo records in shortvideo_tbl, keyed by local file path, and reads them back. Every
 * public operation is wrapped in openDBConnect and closeDBConnect. videoInfoToValues and
 * getInfoFromCursor convert between VideoInfo and rows using DBOpenHelper's column names, so both
 * must change with the schema. init must run first, because openDBConnect builds the helper from
 * the stored context. Failures are logged and become false, null or an empty list instead of
 * exceptions.
 */
package com.yy.shortvideo.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.yy.shortvideo.entity.VideoInfo;
import com.yy.shortvideo.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Lazily created singleton over shortvideo_tbl. Each operation opens a new helper and database and
 * closes both afterwards, so no connection is held between calls. The operations take turns, as
 * the screens and the upload service's worker share the one connection field.
 */
public class SQLiteManager {
    private static final String TAG = "SQLiteManager";

    private static final String TABLE_NAME = "shortvideo_tbl";

    private static SQLiteManager mInstance = null;

    /**
     * Set fresh by every openDBConnect, and closed but not nulled by closeDBConnect.
     */
    private DBOpenHelper mDbHelper;
    private SQLiteDatabase mDb = null;
    private Context mContext;

    /**
     * 单例模式
     */
    public static SQLiteManager getInstance() {
        if (mInstance == null) {
            mInstance = new SQLiteManager();
        }
        return mInstance;
    }

    /**
     * 私有化构造器
     */
    private SQLiteManager() {

    }

    /**
     * Opening and closing once here makes DBOpenHelper run onCreate or onUpgrade now, rather than
     * during the first real operation.
     */
    public synchronized void init(Context context) {
        mContext = context;
        openDBConnect();
        closeDBConnect();
    }

    private void openDBConnect() {
        mDbHelper = new DBOpenHelper(mContext);
        mDb = mDbHelper.getWritableDatabase();
    }

    /**
     * Closes the database before its helper, skipping either one that was never opened.
     */
    private void closeDBConnect() {
        if (mDb != null) {
            mDb.close();
        }
        if (mDbHelper != null) {
            mDbHelper.close();
        }
    }

    /**
     * 数据库添加数据
     */
    public synchronized boolean add(VideoInfo videoInfo) {
        try {
            openDBConnect();
            ContentValues contentValues = videoInfoToValues(videoInfo);
            mDb.insert(TABLE_NAME, null, contentValues);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "failed to add:", e);
            return false;
        } finally {
            closeDBConnect();
        }
    }

    /**
     * Removes the row whose key equals videoLocalPath; a path with no row is not an error.
     */
    public synchronized void delete(String videoLocalPath) {
        try {
            openDBConnect();
            mDb.delete(TABLE_NAME, "videoLocalPath=?", new String[]{videoLocalPath});
        } catch (Exception e) {
            Log.e(TAG, "failed to delete:", e);
        } finally {
            closeDBConnect();
        }
    }

    /**
     * Writes all eight columns, so an update overwrites every field, including nulls taken from
     * the VideoInfo.
     */
    private ContentValues videoInfoToValues(VideoInfo videoInfo) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(DBOpenHelper.VIDEO_LOCAL_PATH, videoInfo.getVideoLocalPath());
        contentValues.put(DBOpenHelper.VID, videoInfo.getVid());
        contentValues.put(DBOpenHelper.FRONT_PAGE_URL, videoInfo.getFrontPageUrl());
        contentValues.put(DBOpenHelper.VIDEO_URL, videoInfo.getVideoUrl());
        contentValues.put(DBOpenHelper.TITLE, videoInfo.getTitle());
        contentValues.put(DBOpenHelper.FRONT_PAGE_TIME, videoInfo.getFrontPageTime());
        contentValues.put(DBOpenHelper.STATUS, videoInfo.getStatus());
        contentValues.put(DBOpenHelper.PUBLISHTIME, videoInfo.getPublishTime());
        return contentValues;
    }

    /**
     * Matches the row by the record's own videoLocalPath. If no row matches, nothing changes and
     * the result is still true.
     */
    public synchronized boolean updata(VideoInfo videoInfo) {
        boolean result = true;
        try {
            openDBConnect();
            ContentValues contentValues = videoInfoToValues(videoInfo);
            mDb.update(TABLE_NAME, contentValues, "videoLocalPath=?", new String[]{videoInfo.getVideoLocalPath()});
        } catch (Exception e) {
            Log.e(TAG, "failed to update:", e);
            result = false;
        } finally {
            closeDBConnect();
        }

        return result;
    }


    /**
     * Orders by vid descending as text, so "9" sorts before "10". Rows read before an error are
     * still returned.
     */
    public synchronized List<VideoInfo> findAll() {
        Cursor cursor = null;
        List<VideoInfo> list = new ArrayList<>();
        try {
            openDBConnect();
            cursor = mDb.query(TABLE_NAME, null,
                    null, null, null, null,
                    "vid desc");
            while (cursor.moveToNext()) {
                VideoInfo videoInfo = getInfoFromCursor(cursor);
                list.add(videoInfo);
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to update:", e);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
            closeDBConnect();
        }
        return list;
    }

    /**
     * Looks each column up by name, so the result does not depend on column order in the table.
     */
    private VideoInfo getInfoFromCursor(Cursor cursor) {
        VideoInfo videoInfo = null;
        if (cursor != null) {
            videoInfo = new VideoInfo();
            videoInfo.setVideoLocalPath(cursor.getString(cursor.getColumnIndex(DBOpenHelper.VIDEO_LOCAL_PATH)));
            videoInfo.setVid(cursor.getString(cursor.getColumnIndex(DBOpenHelper.VID)));
            videoInfo.setVideoUrl(cursor.getString(cursor.getColumnIndex(DBOpenHelper.VIDEO_URL)));
            videoInfo.setFrontPageUrl(cursor.getString(cursor.getColumnIndex(DBOpenHelper.FRONT_PAGE_URL)));
            videoInfo.setFrontPageTime(cursor.getInt(cursor.getColumnIndex(DBOpenHelper.FRONT_PAGE_TIME)));
            videoInfo.setTitle(cursor.getString(cursor.getColumnIndex(DBOpenHelper.TITLE)));
            videoInfo.setStatus(cursor.getInt(cursor.getColumnIndex(DBOpenHelper.STATUS)));
            videoInfo.setPublishTime(cursor.getString(cursor.getColumnIndex(DBOpenHelper.PUBLISHTIME)));
        }
        return videoInfo;
    }

    /**
     * Returns the single row for the path, since the path is the primary key, or null when it is
     * absent or an error occurs.
     */
    public synchronized VideoInfo findByLocalPath(String videoPath) {
        VideoInfo videoInfo = null;
        Cursor cursor = null;
        try {
            openDBConnect();
            cursor = mDb.query(TABLE_NAME,
                    null, "videoLocalPath=?", new String[]{videoPath},
                    null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    videoInfo = getInfoFromCursor(cursor);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to update:", e);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
            closeDBConnect();
        }
        return videoInfo;
    }
}

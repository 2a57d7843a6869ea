/*
 * Saves and reads back the time of the last update check as a formatted string in the private
 * "ShortVideo" preferences under a single key. updateCheckDate writes the string and getUpdateDate
 * parses it, so the two date patterns must stay identical.
 */
package com.yy.shortvideo.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SharePreferenceUtil {

    private static final String TAG = "SharePreferenceUtil";
    private static final String CHECK_UPDATE_DATE = "checkDate";

    public static Date getUpdateDate(Context context) {
        String updateDate;
        SharedPreferences sharedPreferences = context.getSharedPreferences("ShortVideo", Context.MODE_PRIVATE);
        // Before any date has been saved, the default value fails to parse, so this method returns
        // null and callers must handle that.
        updateDate = sharedPreferences.getString(CHECK_UPDATE_DATE, "");

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = dateFormat.parse(updateDate);
        } catch (ParseException e) {
            Log.e(TAG, "parse date error:" + updateDate);
        }

        return date;
    }

    public static void updateCheckDate(Context context, Date now) {

        SharedPreferences sharedPrefs = context.getSharedPreferences("ShortVideo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String sdate = dateFormat.format(now);
        editor.putString(CHECK_UPDATE_DATE, sdate);

        // commit writes to disk synchronously and blocks the caller until it finishes.
        editor.commit();
    }
}

/*
 * Wraps one named SharedPreferences file, fetched in the chosen mode on each call, for reading and
 * writing string values.
 */
package com.yy.hiidostatis.inner.util;

import android.content.Context;
import android.content.SharedPreferences;

/** Strings kept in the SharedPreferences file of the given name. */
public class Preference {

    private final String name;
    private final int mode;

    /** multiProcess: the file is read again when another process of the app has changed it. */
    public Preference(String name, boolean multiProcess) {
        this.name = name;
        this.mode = multiProcess ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE;
    }

    private SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(name, mode);
    }

    public void setPrefString(Context c, String key, String value) {
        // commit writes before returning, so the value is stored once this call ends; the write
        // runs on the caller's thread.
        prefs(c).edit().putString(key, value).commit();
    }

    public String getPrefString(Context c, String key, String defValue) {
        return prefs(c).getString(key, defValue);
    }
}

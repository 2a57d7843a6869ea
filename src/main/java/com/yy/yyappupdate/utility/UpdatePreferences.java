/*
 * Keeps string settings of the update service in one private SharedPreferences file, read back
 * with get and written with put.
 */
package com.yy.yyappupdate.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 更新服务的本地存储
 */
public class UpdatePreferences {

	private static final String PREF_NAME = "yyappupdate";

	private final SharedPreferences mPrefs;

	public UpdatePreferences(Context context) {
		mPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * @return null when the key is absent
	 */
	public String get(String key) {
		return mPrefs.getString(key, null);
	}

	/**
	 * A null value removes the key.
	 */
	public void put(String key, String value) {
		// commit() writes to storage before it returns, so a get right after a put sees the new
		// value.
		mPrefs.edit().putString(key, value).commit();
	}
}

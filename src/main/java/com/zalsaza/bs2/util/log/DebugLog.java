/*
 * Thin wrappers over android.util.Log: the one-argument i logs under a fixed tag and the others
 * under the caller's tag.
 */
package com.zalsaza.bs2.util.log;

import android.util.Log;

public class DebugLog {
	private static final String TAG = "YYBS2Test";

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}

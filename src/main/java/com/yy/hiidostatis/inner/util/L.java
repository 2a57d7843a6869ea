/*
 * Two logging helpers; format and args go through String.format, so a literal percent sign in
 * format must be written as %%.
 */
package com.yy.hiidostatis.inner.util;

import android.util.Log;

/** The SDK's log: String.format messages to logcat, tagged with the calling class's name. */
public class L {

    public static void error(Class<?> who, String format, Object... args) {
        Log.e(who.getSimpleName(), String.format(format, args));
    }

    public static void debug(Class<?> who, String format, Object... args) {
        Log.d(who.getSimpleName(), String.format(format, args));
    }
}

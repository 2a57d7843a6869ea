/*
 * A thin logging facade that forwards each call to the com.yy.androidlib Logger. The short names
 * v, d, i, w and e map to verbose, debug, info, warn and error, each with and without a Throwable.
 */
package com.yy.shortvideo.utils;

import com.yy.androidlib.util.logging.Logger;

/**
 * The names and parameter lists match android.util.Log, but every method returns void instead of
 * an int.
 */
public final class Log {

    public static void v(String tag, String msg) {
        Logger.verbose(tag, msg);
    }

    public static void v(String tag, String msg, Throwable tr) {
        Logger.verbose(tag, msg, tr);
    }

    public static void d(String tag, String msg) {
        Logger.debug(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        Logger.debug(tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        Logger.info(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        Logger.info(tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        Logger.warn(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Logger.warn(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Logger.error(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Logger.error(tag, msg, tr);
    }
}

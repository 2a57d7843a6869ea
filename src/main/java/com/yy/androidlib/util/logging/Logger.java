/*
 * Static logging front: every level method funnels into log. log prints to logcat at the matching
 * priority, then passes the same call to the appender set by init, if there is one.
 */
package com.yy.androidlib.util.logging;

import android.util.Log;

/**
 * Logs to logcat, and once init has been given an appender, to its file as well.
 */
public final class Logger {

    /**
     * These numbers index PRIORITIES, and the appender compares them with its logLevel and turns
     * them into a letter, so their order must match both.
     */
    private static final int VERBOSE = 0;
    private static final int DEBUG = 1;
    private static final int INFO = 2;
    private static final int WARN = 3;
    private static final int ERROR = 4;
    private static final int[] PRIORITIES = {Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR};

    private static volatile YYAppender sAppender;

    private Logger() {
    }

    public static void init(YYAppender appender) {
        // Passing null stops file output; later calls go to logcat only.
        sAppender = appender;
    }

    public static void verbose(String tag, String msg) {
        log(VERBOSE, tag, msg, null);
    }

    public static void verbose(String tag, String msg, Throwable tr) {
        log(VERBOSE, tag, msg, tr);
    }

    public static void debug(String tag, String msg) {
        log(DEBUG, tag, msg, null);
    }

    public static void debug(String tag, String msg, Throwable tr) {
        log(DEBUG, tag, msg, tr);
    }

    public static void info(String tag, String msg) {
        log(INFO, tag, msg, null);
    }

    public static void info(String tag, String msg, Throwable tr) {
        log(INFO, tag, msg, tr);
    }

    public static void warn(String tag, String msg) {
        log(WARN, tag, msg, null);
    }

    public static void warn(String tag, String msg, Throwable tr) {
        log(WARN, tag, msg, tr);
    }

    public static void error(String tag, String msg) {
        log(ERROR, tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable tr) {
        log(ERROR, tag, msg, tr);
    }

    /**
     * The tag is a string or a class, whose simple name is used.
     */
    public static void error(Object tag, Throwable tr) {
        // With the empty message, the logcat text starts with a line break and then the stack
        // trace. E.g. tag MainActivity.class logs under "MainActivity", and a null tag under
        // "null".
        log(ERROR, tag instanceof Class ? ((Class<?>) tag).getSimpleName() : String.valueOf(tag), "", tr);
    }

    private static void log(int level, String tag, String msg, Throwable tr) {
        Log.println(PRIORITIES[level], tag, tr == null ? msg : msg + '\n' + Log.getStackTraceString(tr));
        // Read once into a local, so an init(null) from another thread between the check and the
        // call cannot cause a NullPointerException.
        YYAppender appender = sAppender;
        if (appender != null) {
            appender.append(level, tag, msg, tr);
        }
    }
}

/*
 * For each accepted line, the file is opened in append mode, given one timestamped line plus any
 * stack trace, and closed again. Nothing stays open between calls.
 */
package com.yy.androidlib.util.logging;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends log lines to the file logOptions.logFileName in a folder. Lines under logOptions.logLevel
 * (0 verbose, 1 debug, 2 info, 3 warn, 4 error) are left out.
 */
public class YYAppender {

    public static class LogOptions {
        public String logFileName;
        public int logLevel;
    }

    /**
     * Indexed by level: level 3 becomes "W", so a line reads like "<time> W/Tag: message".
     */
    private static final String LEVELS = "VDIWE";

    private final File mFile;
    private final int mLevel;
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public YYAppender(String dir, LogOptions options) {
        mFile = new File(dir, options.logFileName);
        mLevel = options.logLevel;
    }

    /**
     * Synchronized because the shared SimpleDateFormat is not thread-safe and lines from several
     * threads must not interleave in the file.
     */
    synchronized void append(int level, String tag, String msg, Throwable tr) {
        if (level < mLevel) {
            return;
        }
        mFile.getParentFile().mkdirs();
        try (PrintWriter out = new PrintWriter(new FileWriter(mFile, true))) {
            out.println(mDateFormat.format(new Date()) + " " + LEVELS.charAt(level) + "/" + tag + ": " + msg);
            if (tr != null) {
                tr.printStackTrace(out);
            }
        } catch (IOException e) {
            // Reported through android.util.Log directly, since going through Logger would call
            // append again.
            android.util.Log.e("YYAppender", "cannot write " + mFile, e);
        }
    }
}

/*
 * Lets cleanup paths close a stream without a failing close throwing or masking the caller's own
 * outcome. RuntimeExceptions from close are swallowed too, because the catch takes Exception.
 */
package com.yy.shortvideo.utils.memoryutils.diskcache;

import java.io.Closeable;

/**
 * Helpers for the disk cache's streams.
 */
public final class Util {

    private Util() {
    }

    /**
     * Closes the stream, ignoring null and any error.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }
}

/*
 * Single hook that reports whether processing succeeded, with an untyped result object.
 */
package com.yy.shortvideo.callback;

public interface VideoProcessCallback {
    void onVideoProcessFinished(boolean success, Object obj);
}

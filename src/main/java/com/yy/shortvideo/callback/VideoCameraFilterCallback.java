/*
 * Hooks that receive camera frame data as a ByteBuffer with its width and height, then a finished
 * signal.
 */
package com.yy.shortvideo.callback;

import java.nio.ByteBuffer;

public interface VideoCameraFilterCallback {
    void onVideoCameraDataFilterProcess(ByteBuffer buffer, int width, int height);
    void onVideoCameraFilterFinished();
}

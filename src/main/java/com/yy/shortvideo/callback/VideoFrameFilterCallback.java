/*
 * Hooks that receive a frame buffer with width, height, stride and pixel format, plus a separate
 * finished signal.
 */
package com.yy.shortvideo.callback;

import java.nio.ByteBuffer;

public interface VideoFrameFilterCallback {
    public void onVideoFrameFilterProcess(ByteBuffer frameBuffer, int width, int height, int stride, int pictureFormat);
    public void onVideoFrameFilterFinished();
}

/*
 * Hooks called before and after each decoded frame, both given the OutputSurface, plus one when
 * decoding ends.
 */
package com.yy.shortvideo.callback;

import com.yy.shortvideo.mediacodec.opengl.OutputSurface;

public interface VideoDecodeFrameCallback {
    public void preFrameDecoded(OutputSurface outputSurface);
    public void onFrameDecoded(OutputSurface outputSurface);
    public void onDecodeFinished();
}

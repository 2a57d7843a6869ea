/*
 * Single hook called per encoded frame, giving its pts and whether the stream has ended.
 */
package com.yy.shortvideo.callback;

public interface VideoEncodeFrameCallback {
    public void encodeAFrame(boolean endOfStream, long pts);
}

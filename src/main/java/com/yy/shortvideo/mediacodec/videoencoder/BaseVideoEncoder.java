/*
 * Common contract for video encoders: init opens output to a file, encodeAFrame takes each frame
 * or the end-of-stream signal, and release frees what init created.
 */
package com.yy.shortvideo.mediacodec.videoencoder;

import com.yy.shortvideo.mediacodec.opengl.OutputSurface;

public abstract class BaseVideoEncoder {
    protected int mWidth;
    protected int mHeight;
    /**
     * Default of 2000 * 2000 is 4,000,000 bits per second, kept only until init stores the
     * caller's value.
     */
    protected int mBitRate = 2000 * 2000;
    protected int mFrameRate = 25;
    protected OutputSurface mOutputSurface = null;


    public abstract boolean init(String strOutputFile, OutputSurface outputSurface, int iWidth, int iHeight,
            int iBitRate /* bit per second */, int iFrameRate);

    public abstract boolean encodeAFrame(boolean endOfStream, long presentationTimeUs);
    public abstract void release();
}

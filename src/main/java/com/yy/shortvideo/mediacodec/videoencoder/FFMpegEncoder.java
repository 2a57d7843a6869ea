/*
 * Encodes frames through a native FFmpeg encoder into the output file. init stores the size and
 * rates and opens the native encoder with the MPEG4 codec id. Each encodeAFrame call first draws
 * the OutputSurface's current pixels through a Texture2DRender flagged for FFmpeg encoding, then
 * asks the native side to encode, passing only the end-of-stream flag. release closes the native
 * encoder.
 */
package com.yy.shortvideo.mediacodec.videoencoder;

import com.yy.shortvideo.ffmpeg.FFMpeg;
import com.yy.shortvideo.mediacodec.opengl.OutputSurface;
import com.yy.shortvideo.mediacodec.opengl.Rgba2YuvRender;
import com.yy.shortvideo.mediacodec.opengl.Texture2DRender;
import com.yy.shortvideo.utils.Log;

import java.nio.ByteBuffer;

public class FFMpegEncoder extends BaseVideoEncoder {

    private static final String TAG = "FFMpegEncoder";

    /**
     * Codec ids handed to the native init; init passes the MPEG4 one.
     */
    private static final int FFMPEG_AV_CODEC_ID_H264 = 28;
    private static final int FFMPEG_AV_CODEC_ID_MPEG4 = 13;

    private Rgba2YuvRender mRgba2YuvRender = null;
    private ByteBuffer mYuvPixelBuffer = null;
    private Texture2DRender mTexture2DRender = null;

    private long totalTimeMs = 0;
    private long startWhen = 0;

    @Override
    public boolean init(String strOutputFile, OutputSurface outputSurface, int iWidth, int iHeight, int iBitRate, int iFrameRate) {
        boolean bRet = true;

        mOutputSurface = outputSurface;
        mWidth = iWidth;
        mHeight = iHeight;
        mBitRate = iBitRate;
        mFrameRate = iFrameRate;


        // The native init returns 0 on success; any other value makes init return false.
        // VideoEncodeHelper then calls release on this instance.
        int ret = FFMpeg.ffmpegEncodeInit(strOutputFile, iWidth, iHeight, iBitRate, mFrameRate, FFMPEG_AV_CODEC_ID_MPEG4);
        if (ret != 0) {
            Log.e(TAG, "ffmpegEncodeInit failed");
            bRet = false;
        }

        return bRet;
    }

    @Override
    public boolean encodeAFrame(boolean endOfStream, long presentationTimeUs) {
        boolean bRet = true;
        // Without an output surface nothing is drawn, but the native encode call below still runs.
        if (mOutputSurface != null) {
            mOutputSurface.makeCurrent();
            ByteBuffer pixelBuffer = mOutputSurface.getFrameByteBuffer();

            // Created once, on the first frame, with the surface's projection matrix, then reused.
            // Size and pixel data are pushed again on every frame.
            if (mTexture2DRender == null) {
                mTexture2DRender = new Texture2DRender(mOutputSurface.getProjectionMatrix());
                mTexture2DRender.setForFFMpegEncode(true);
            }
            mTexture2DRender.setFrameSize(mWidth, mHeight);
            mTexture2DRender.updateTextureData(pixelBuffer, mWidth, mHeight);
            mTexture2DRender.drawFrame();
        }

        // No pixel buffer is passed from Java (null, length 0), only end of stream as 1 or 0. A
        // nonzero native result makes this call return false.
        int ret = FFMpeg.ffmpegEncodeAFrame(endOfStream?1:0, 0, null, 0);
        if (ret != 0) {
            bRet = false;
        }

        return bRet;
    }

    @Override
    public void release() {
        // Runs even when init failed, because VideoEncodeHelper releases a failed encoder.
        FFMpeg.ffmpegEncodeClose();
        if (mYuvPixelBuffer != null) {
            mYuvPixelBuffer.clear();
            mYuvPixelBuffer = null;
        }
        if (mRgba2YuvRender != null) {
            mRgba2YuvRender.release();
            mRgba2YuvRender = null;
        }
    }
}

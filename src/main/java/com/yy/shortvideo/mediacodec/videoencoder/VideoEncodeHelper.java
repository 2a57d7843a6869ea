/*
 * A process-wide singleton that picks and drives one video encoder. init chooses MediaCodec or
 * FFmpeg according to the type set beforehand. In auto mode it tries MediaCodec first and falls
 * back to FFmpeg if that init fails. encodeAFrame and release forward to the chosen encoder.
 * encodeAFrame returns false until an init succeeds and again after release.
 */
package com.yy.shortvideo.mediacodec.videoencoder;

import com.yy.shortvideo.mediacodec.opengl.OutputSurface;
import com.yy.shortvideo.utils.Log;

public class VideoEncodeHelper {

    private static final String TAG = "VideoEncodeHelper";
    private static VideoEncodeHelper instance = null;
    private static Object mSyncObject = new Object();

    private EEncoderChoose mEncoderChoose = EEncoderChoose.EEncoderAuto;
    /**
     * Reports which encoder the last init chose. In auto mode, if both encoders fail, it is left
     * as FFmpeg.
     */
    private EEncoderChoose currentEncoder = EEncoderChoose.EEncoderMediaCodec;
    private BaseVideoEncoder mVideoEncoder = null;

    private VideoEncodeHelper() {

    }

    /**
     * Only creation of the instance is guarded by the lock; the instance's own fields are not
     * synchronized.
     */
    public static VideoEncodeHelper getInstance() {
        synchronized (mSyncObject) {
            if (instance == null) {
                instance = new VideoEncodeHelper();
            }
        }
        return instance;
    }

    public void setEncoderType(EEncoderChoose encoderChoose) {
        // Takes effect at the next init.
        mEncoderChoose = encoderChoose;
    }

    public EEncoderChoose getCurrentEncoder() {
        return currentEncoder;
    }

    public boolean init(String strOutputFile, OutputSurface outputSurface, int iWidth, int iHeight, int iBitRate, int iFrameRate) {
        boolean bRet = false;
        if (mEncoderChoose == EEncoderChoose.EEncoderFFMpeg) {
            Log.e(TAG, "Force selecting ffmpeg encoder");
            currentEncoder = EEncoderChoose.EEncoderFFMpeg;
            bRet = initFFMpegEncoder(strOutputFile, outputSurface, iWidth, iHeight, iBitRate, iFrameRate);
        } else if (mEncoderChoose == EEncoderChoose.EEncoderMediaCodec) {
            currentEncoder = EEncoderChoose.EEncoderMediaCodec;
            Log.e(TAG, "Force selecting mediacodec encoder");
            bRet = initMediaCodecEncoder(strOutputFile, outputSurface, iWidth, iHeight, iBitRate, iFrameRate);
        } else {
            // Auto mode: currentEncoder becomes MediaCodec only after its init succeeds.
            bRet = initMediaCodecEncoder(strOutputFile, outputSurface, iWidth, iHeight, iBitRate, iFrameRate);
            if (!bRet) {
                Log.e(TAG, "Select ffmpeg encoder");
                currentEncoder = EEncoderChoose.EEncoderFFMpeg;
                bRet = initFFMpegEncoder(strOutputFile, outputSurface, iWidth, iHeight, iBitRate, iFrameRate);
            } else {
                currentEncoder = EEncoderChoose.EEncoderMediaCodec;
                Log.e(TAG, "Select mediacodec encoder");
            }
        }
        return bRet;
    }

    private boolean initFFMpegEncoder(String strOutputFile, OutputSurface outputSurface, int iWidth, int iHeight, int iBitRate, int iFrameRate) {
        mVideoEncoder = new FFMpegEncoder();
        // The FFmpeg encoder is always given a frame rate of 15, whatever iFrameRate is.
        boolean bRet = mVideoEncoder.init(strOutputFile, outputSurface, iWidth, iHeight, iBitRate, 15);
        if (!bRet) {
            // A failed encoder is released and cleared, so encodeAFrame returns false instead of
            // using it.
            mVideoEncoder.release();
            mVideoEncoder = null;
        }
        return bRet;
    }

    private boolean initMediaCodecEncoder(String strOutputFile, OutputSurface outputSurface, int iWidth, int iHeight, int iBitRate, int iFrameRate) {
        mVideoEncoder = new MediaCodecEncoder();
        boolean bRet = mVideoEncoder.init(strOutputFile, outputSurface, iWidth, iHeight, iBitRate, iFrameRate);
        // The same cleanup applies here, which lets auto mode build a fresh FFmpeg encoder next.
        if (!bRet) {
            mVideoEncoder.release();
            mVideoEncoder = null;
        }
        return bRet;
    }

    public boolean encodeAFrame(boolean endOfStream, long presentationTimeUs) {
        return mVideoEncoder == null ? false : mVideoEncoder.encodeAFrame(endOfStream, presentationTimeUs);
    }

    public void release() {
        if (mVideoEncoder != null) {
            mVideoEncoder.release();
            mVideoEncoder = null;
        }
    }

    public enum EEncoderChoose {
        EEncoderAuto,
        EEncoderMediaCodec,
        EEncoderFFMpeg
    }
}

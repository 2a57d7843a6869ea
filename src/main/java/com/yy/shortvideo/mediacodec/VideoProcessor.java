/*
 * Each process call starts a new worker thread that initialises the decoder, gives it the crop
 * rectangle, initialises the shared encoder on the decoder's output surface and runs the decode
 * loop. This object is passed as the encode callback, so every decoded frame is handed on to the
 * encoder. terminate() works through a volatile flag plus the decode helper published while
 * decoding, and the final callback reports failure whenever terminate() was called.
 */
package com.yy.shortvideo.mediacodec;

import com.yy.shortvideo.callback.VideoDecodeFrameCallback;
import com.yy.shortvideo.callback.VideoEncodeFrameCallback;
import com.yy.shortvideo.callback.VideoProcessCallback;
import com.yy.shortvideo.mediacodec.videodecoder.VideoDecodeHelper;
import com.yy.shortvideo.mediacodec.videoencoder.VideoEncodeHelper;
import com.yy.shortvideo.utils.Log;

/**
 * Re-encodes a video: decodes it with VideoDecodeHelper, crops each frame (the caller's decode
 * callback may draw on it too) and encodes it with VideoEncodeHelper, all on one worker thread,
 * whose GL contexts belong to it. Reports (true, output path) or (false, null) to the
 * VideoProcessCallback.
 */
public class VideoProcessor implements VideoEncodeFrameCallback {
    private static final String TAG = "VideoProcessor";
    /**
     * 4,000,000 bits per second and 25 frames per second are fixed for every output.
     */
    private static final int BIT_RATE = 4000000;
    private static final int FRAME_RATE = 25;
    private static VideoProcessor instance = null;

    private VideoDecodeHelper mDecodeHelper = null;
    /**
     * Volatile because terminate() runs on other threads while the worker reads it.
     */
    private volatile boolean mTerminated = false;

    private VideoProcessor() {
    }

    public static synchronized VideoProcessor getInstance() {
        if (instance == null) {
            instance = new VideoProcessor();
        }
        return instance;
    }

    /**
     * The whole frame, from the start to the end.
     */
    public void process(String srcFile, String dstFile, int outWidth, int outHeight,
                        VideoDecodeFrameCallback decodeCallback, VideoProcessCallback processCallback) {
        // The scaled size equals the output size and the crop starts at (0, 0), so nothing is cut;
        // 0 and -1 mean from the start to the end.
        process(srcFile, dstFile, outWidth, outHeight, 0, 0, outWidth, outHeight, 0, -1,
                decodeCallback, processCallback);
    }

    /**
     * The frame, scaled to scaledWidth x scaledHeight, is cropped at (cropX, cropY) to
     * outWidth x outHeight; startMs..endMs (endMs -1: to the end). Returns at once.
     */
    public void process(final String srcFile, final String dstFile, final int scaledWidth,
                        final int scaledHeight, final int cropX, final int cropY, final int outWidth,
                        final int outHeight, final long startMs, final long endMs,
                        final VideoDecodeFrameCallback decodeCallback,
                        final VideoProcessCallback processCallback) {
        // Cleared on the caller's thread before the worker starts, so a terminate() from an
        // earlier run does not abort this one.
        mTerminated = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                VideoDecodeHelper decodeHelper = new VideoDecodeHelper();
                VideoEncodeHelper encodeHelper = VideoEncodeHelper.getInstance();
                try {
                    if (decodeHelper.init(srcFile, outWidth, outHeight)) {
                        decodeHelper.setDecodeCropRect(cropX, cropY, outWidth, outHeight, scaledWidth, scaledHeight);
                        if (encodeHelper.init(dstFile, decodeHelper.getOutputSurface(), outWidth, outHeight,
                                BIT_RATE, FRAME_RATE)) {
                            // Published only after both inits succeed, so terminate() reaches only
                            // a ready decoder; before this point a terminate() just sets the flag,
                            // which the check below and encodeAFrame honour.
                            mDecodeHelper = decodeHelper;
                            success = !mTerminated
                                    && decodeHelper.decode(startMs, endMs, decodeCallback, VideoProcessor.this);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "video processing failed:", e);
                } finally {
                    // Unpublished before the helpers are released.
                    mDecodeHelper = null;
                    encodeHelper.release();
                    decodeHelper.release();
                }
                // A terminate() at any point turns the run into a failure, even if decode returned
                // true.
                success &= !mTerminated;
                if (processCallback != null) {
                    // Called on the worker thread, not on the thread that called process.
                    processCallback.onVideoProcessFinished(success, success ? dstFile : null);
                }
            }
        }, "Video Processor").start();
    }

    public void terminate() {
        mTerminated = true;
        VideoDecodeHelper decodeHelper = mDecodeHelper;
        if (decodeHelper != null) {
            decodeHelper.terminate();
        }
    }

    /**
     * Frames go on to the encoder; a terminate() that came before the decode loop began stops it
     * here.
     */
    @Override
    public void encodeAFrame(boolean endOfStream, long pts) {
        if (mTerminated) {
            // Stops the decode loop from inside, relying on mDecodeHelper having been published
            // before decode started.
            mDecodeHelper.terminate();
        } else {
            VideoEncodeHelper.getInstance().encodeAFrame(endOfStream, pts);
        }
    }
}

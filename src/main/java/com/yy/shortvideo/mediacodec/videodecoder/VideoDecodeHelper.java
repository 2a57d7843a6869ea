/*
 * Decodes the video track of a file with MediaCodec onto an OutputSurface, redrawing each frame
 * and passing it to optional decode and encode callbacks. init opens the extractor, picks the
 * first video track and configures the decoder to render onto the surface. decode then runs a
 * blocking loop that feeds samples, waits for each rendered image, skips frames before the start
 * time and stops at the end time or at end of stream. pause, resume and waitPlay share
 * mReadyToPlay and mSyncPauseObject so another thread can hold the loop between passes, while
 * terminate and release set exitFlag to stop it. release waits on mSyncObject for decode to finish
 * before freeing the codec, extractor and surface.
 */
package com.yy.shortvideo.mediacodec.videodecoder;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import com.yy.shortvideo.callback.VideoDecodeFrameCallback;
import com.yy.shortvideo.callback.VideoEncodeFrameCallback;
import com.yy.shortvideo.mediacodec.opengl.OutputSurface;
import com.yy.shortvideo.utils.Log;

import java.nio.ByteBuffer;

public class VideoDecodeHelper {
    private static final String TAG = "VideoDecodeHelper";
    private static final String VIDEO_MIME_PREFIX = "video/";
    /**
     * In microseconds, so each dequeue call in decode blocks for at most 10 ms before the loop
     * checks exitFlag again.
     */
    private static final int TIMEOUT_USEC = 10000;
    private OutputSurface mOutputSurface;
    private MediaCodec mDecodeCodec = null;
    private MediaExtractor mMediaExtractor = null;
    /**
     * Stays -1 until init finds a video track; decode compares each sample's track against it.
     */
    private int mTrackIndex = -1;
    private boolean exitFlag;
    /**
     * Guarded by mSyncObject; true while decode's loop runs, so release knows it must wait.
     */
    private boolean decodeRunning = false;
    private Object mSyncObject = new Object();
    private Object mSyncPauseObject = new Object();
    /**
     * When false, the decode loop blocks in waitPlay at the end of its current pass.
     */
    private boolean mReadyToPlay = true;
    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private int mDurationMs;
    private boolean mLoop = false;
    /**
     * False while frames before mStartTimeMs are being decoded but not delivered; seekTo sets it.
     */
    private boolean mFoundStartFrameNo = false;
    private long mStartTimeMs = 0;
    /**
     * Only matters when looping: DecodeAFrame pauses after each delivered frame, and DecodeAFile
     * switches to DecodeAFrame at the first end of stream.
     */
    private DecodeMode mDecodeMode = DecodeMode.DecodeAFile;


    public boolean init(String videoUrl, int width, int height) {
        return init(videoUrl, width, height, false);
    }

    public boolean init(String videoUrl, int width, int height, boolean loop) {
        // Once a surface exists, this returns true without reading the loop flag or reopening the
        // file.
        if (mOutputSurface != null) {
            return true;
        }

        mLoop = loop;
        mOutputSurface = new OutputSurface(width, height);
        if (mOutputSurface != null) {
            // Any nonzero rotation tag, such as 90 or 270, turns the surface's rotation on; the
            // angle itself is not passed.
            int orientation = detectVideoOrientation(videoUrl);
            if (orientation != 0) {
                mOutputSurface.updateRotateForCamera(true);
            }
        } else {
            Log.e(TAG, "OutputSurface is null");
            return false;
        }

        mMediaExtractor = new MediaExtractor();
        try {
            mMediaExtractor.setDataSource(videoUrl);
        } catch (Exception e) {
            Log.e(TAG, "Failed to open video:" + e.getMessage());
            return false;
        }

        int numTracks = mMediaExtractor.getTrackCount();
        // The first track whose MIME type starts with "video/" is used; all other tracks are
        // ignored.
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = mMediaExtractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith(VIDEO_MIME_PREFIX)) {
                mTrackIndex = i;
                break;
            }
        }
        if (mTrackIndex < 0) {
            return false;
        }

        mMediaExtractor.selectTrack(mTrackIndex);
        MediaFormat mf = mMediaExtractor.getTrackFormat(mTrackIndex);
        Log.d(TAG, "Video size is " + mf.getInteger(MediaFormat.KEY_WIDTH) + "x" +
                mf.getInteger(MediaFormat.KEY_HEIGHT));
        try {
            // KEY_DURATION is in microseconds, so 12,345,678 us becomes 12345 ms.
            mDurationMs = (int) (mf.getLong(MediaFormat.KEY_DURATION) / 1000);
        } catch (Exception e) {
            Log.e(TAG, "faild to get duration:", e);
            mDurationMs = 0;
        }

        String mime = mf.getString(MediaFormat.KEY_MIME);
        try {
            mDecodeCodec = MediaCodec.createDecoderByType(mime);
        } catch (Exception e) {
            Log.e(TAG, "failed to open video decode codec:", e);
            return false;
        }

        // Configuring with the surface makes the decoder render into it, which is why decode never
        // reads the contents of output buffers.
        mDecodeCodec.configure(mf, mOutputSurface.getSurface(), null, 0);
        mDecodeCodec.start();

        Log.d(TAG, "initCodec end");
        return true;
    }

    private int getDuration() {
        return mDurationMs;
    }

    /**
     * Stops the loop and wakes it if paused, but neither waits for decode to return nor frees the
     * codec.
     */
    public void terminate() {
        exitFlag = true;
        syncNotify();
        if (mOutputSurface != null) {
            mOutputSurface.terminate();
        }
    }

    public void release() {
        exitFlag = true;
        syncNotify();
        // The lock is taken before decodeRunning is read, so the notifyAll at the end of decode
        // cannot fall between the check and the wait. After 10 seconds without a notify, release
        // goes on anyway.
        synchronized (mSyncObject) {
            if (decodeRunning) {
                try {
                    mSyncObject.wait(10 * 1000);
                } catch (InterruptedException ie) {
                    throw new RuntimeException("release: " + ie);
                }
            }
        }

        Log.v(TAG, "Released");
        if (mDecodeCodec != null) {
            try {
                mDecodeCodec.stop();
            } catch (Exception e) {
                // no handle
            }
            mDecodeCodec.release();
            mDecodeCodec = null;
            mMediaExtractor.release();
            mMediaExtractor = null;
        }

        if (mOutputSurface != null) {
            mOutputSurface.makeCurrent();
            mOutputSurface.release();
            mOutputSurface = null;
        }
    }

    public OutputSurface getOutputSurface() {
        return mOutputSurface;
    }

    public void setDecodeCropRect(int leftCrop, int topCrop, int outWidth, int outHeight,
                                  int inWidth, int inHeight) {
        mOutputSurface.setCropRect(leftCrop, topCrop, outWidth, outHeight, inWidth, inHeight);
    }

    /**
     * Milliseconds become microseconds for the extractor, so 2500 seeks to 2,500,000 us. A
     * positive start lands on the sync frame at or before the target, and the frames from there up
     * to the target are decoded but held back. Zero or a negative value seeks to the file start
     * and delivers every frame at once. Either way the helper is resumed.
     */
    public void seekTo(long startTimeMs) {
        if (mMediaExtractor == null) {
            return;
        }
        mStartTimeMs = startTimeMs;

        if (mStartTimeMs > 0) {
            mMediaExtractor.seekTo(mStartTimeMs * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            mFoundStartFrameNo = false;
        } else {
            mMediaExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            mFoundStartFrameNo = true;
        }
        resume();
    }

    public void setDecodeMode(DecodeMode decodeMode) {
        mDecodeMode = decodeMode;
    }

    public enum DecodeMode {
        DecodeAFile,
        DecodeAFrame,
        RepeatDecodeAFile,
    }

    public boolean decode(long startTimeMs, long endTimeMs, VideoDecodeFrameCallback videoDecodeFrameCallback
            , VideoEncodeFrameCallback videoEncodeFrameCallback) {
        // Indexed by the buffer index that dequeueInputBuffer returns.
        ByteBuffer[] decoderInputBuffers = mDecodeCodec.getInputBuffers();

        int frameNo = 0;
        boolean endOfDecode = false;
        boolean inputDone = false;
        // Clearing exitFlag here means a stop request made before decode starts does not carry
        // over into this run.
        synchronized (mSyncObject) {
            exitFlag = false;
            decodeRunning = true;
        }
        mStartTimeMs = startTimeMs;
        // seekTo also calls resume, so a paused helper starts playing again.
        seekTo(mStartTimeMs);

        boolean doRender = false;
        long startPresentationTimeUs = 0;

        // Main work loop...
        while (!exitFlag && !endOfDecode) {
            // Only a frame rendered in this pass counts for the single-frame pause below.
            doRender = false;
            if (!inputDone) {
                int inputBufIndex = -1;
                try {
                    inputBufIndex = mDecodeCodec.dequeueInputBuffer(TIMEOUT_USEC);
                } catch (Exception e) {
                    //no handle
                }
                if (inputBufIndex >= 0) {
                    ByteBuffer inputBuf = decoderInputBuffers[inputBufIndex];
                    int chunkSize = mMediaExtractor.readSampleData(inputBuf, 0);
                    // A negative size means the extractor has no samples left; inputDone stops
                    // further feeding until a loop restart clears it.
                    if (chunkSize < 0) {
                        // End of stream -- send empty frame with EOS flag set.
                        mDecodeCodec.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                        Log.d(TAG, "sent input EOS");
                    } else {
                        if (mMediaExtractor.getSampleTrackIndex() != mTrackIndex) {
                            Log.w(TAG, "WEIRD: got sample from track " +
                                    mMediaExtractor.getSampleTrackIndex() + ", expected " + mTrackIndex);
                        }
                        // The sample time becomes the presentation time, so
                        // mBufferInfo.presentationTimeUs on output follows the file's timeline for
                        // the start and end checks.
                        long presentationTimeUs = mMediaExtractor.getSampleTime();
                        mDecodeCodec.queueInputBuffer(inputBufIndex, 0, chunkSize,
                                presentationTimeUs, 0 /*flags*/);
                        mMediaExtractor.advance();
                    }
                } else {
                    Log.d(TAG, "input buffer not available");
                }
            }

            if (!endOfDecode) {
                int decoderStatus = -1;
                try {
                    decoderStatus = mDecodeCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
                } catch (Exception e) {
                    // A codec in an error state throws on every call: end the loop as a failed
                    // decode.
                    exitFlag = true;
                }
                // A thrown exception leaves decoderStatus at -1, which equals
                // INFO_TRY_AGAIN_LATER, so it lands here and the loop then ends on exitFlag.
                if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER ||
                        decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED ||
                        decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Not important for us, since we're using Surface
                } else if (decoderStatus >= 0) {
                    if (exitFlag) {
                        break;
                    }

                    // An empty buffer, such as the end-of-stream marker, is released without
                    // rendering.
                    doRender = (mBufferInfo.size != 0);

                    // As soon as we call releaseOutputBuffer, the buffer will be forwarded
                    // to SurfaceTexture to convert to a texture.  The API doesn't
                    // guarantee that the texture will be available before the call
                    // returns, so we need to wait for the the onFrameAvailable callback
                    // to fire.
                    mOutputSurface.makeCurrent();
                    mDecodeCodec.releaseOutputBuffer(decoderStatus, doRender /*render*/);

                    if (doRender) {
                        mOutputSurface.awaitNewImage();
                        // terminate can end the wait for an image, so exitFlag is checked before
                        // the image is drawn.
                        if (exitFlag) {
                            break;
                        }

                        // Example: with a start of 2500 ms the seek lands on a key frame at 2000
                        // ms; frames from 2000 ms onward reach the texture but are not drawn until
                        // one has presentationTimeUs/1000 >= 2500. That frame also becomes the
                        // zero point for encoder timestamps.
                        if (!mFoundStartFrameNo &&
                                mStartTimeMs > 0 &&
                                mBufferInfo.presentationTimeUs / 1000 >= mStartTimeMs) {
                            Log.w(TAG, "Reach start target");
                            mFoundStartFrameNo = true;
                            startPresentationTimeUs = mBufferInfo.presentationTimeUs;
                        }

                        if (mFoundStartFrameNo) {
                            mOutputSurface.setFrameInfo(mBufferInfo.presentationTimeUs, frameNo);

                            if (videoDecodeFrameCallback != null) {
                                videoDecodeFrameCallback.preFrameDecoded(mOutputSurface);
                            }

                            mOutputSurface.drawImage(false);

                            if (videoDecodeFrameCallback != null) {
                                videoDecodeFrameCallback.onFrameDecoded(mOutputSurface);
                            }

                            if (videoEncodeFrameCallback != null) {
                                // Timestamps are relative to the start frame: a frame at 3,000,000
                                // us with a start at 2,500,000 us is encoded at 500,000. When
                                // decoding starts from 0 the offset stays 0, so file times are
                                // used.
                                videoEncodeFrameCallback.encodeAFrame(false,
                                        mBufferInfo.presentationTimeUs - startPresentationTimeUs);
                            }

                            // An endTimeMs of zero or less means no end limit; the frame that
                            // reaches the end is still drawn and encoded before the loop stops.
                            if (endTimeMs > 0) {
                                if (mBufferInfo.presentationTimeUs / 1000 >= endTimeMs) {
                                    Log.w(TAG, "Reach end target");
                                    endOfDecode = true;
                                }
                            }
                        }
                        // Counts every rendered frame, including the skipped ones before the start
                        // target.
                        frameNo++;
                    }

                    // When looping, seekTo(0) resumes playback and marks the start as found, so
                    // pause must come after it. flush discards the decoder's queued buffers and
                    // state, and inputDone is cleared so feeding begins again.
                    if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        if (mLoop) {
                            Log.d(TAG, "Reached EOS, looping");
                            seekTo(0);
                            if (mDecodeMode == DecodeMode.DecodeAFile) {
                                mDecodeMode = DecodeMode.DecodeAFrame;
                                pause();
                            }
                            inputDone = false;
                            mDecodeCodec.flush();    // reset decoder state
                        } else {
                            Log.d(TAG, "reach output EOS");
                            endOfDecode = true;
                        }
                    }
                }
            }

            // Single-frame stepping: after each delivered frame the decoder is flushed and the
            // loop pauses, so waitPlay below blocks until resume or seekTo.
            if (mLoop && mDecodeMode == DecodeMode.DecodeAFrame
                    && doRender && mFoundStartFrameNo) {
                mDecodeCodec.flush();
                pause();
            }

            waitPlay();
        } // end of work loop

        // The final call with true marks the end of the stream at the last frame's relative time.
        // It is skipped when the loop was stopped through exitFlag or when no frame reached the
        // start target.
        if (!exitFlag && mFoundStartFrameNo && videoEncodeFrameCallback != null) {
            videoEncodeFrameCallback.encodeAFrame(
                    true, mBufferInfo.presentationTimeUs - startPresentationTimeUs);
        }

        if (videoDecodeFrameCallback != null) {
            videoDecodeFrameCallback.onDecodeFinished();
        }
        // Clears the running flag under the lock and wakes a release call that may be waiting.
        synchronized (mSyncObject) {
            decodeRunning = false;
            mSyncObject.notifyAll();
        }
        // false means the loop was stopped by terminate() or release(), or by a codec error.
        return !exitFlag;
    }

    // --------- methods of pause & resume ---------
    public void waitPlay() {
        // Blocks while paused and returns when resumed or when exitFlag is set; the while loop
        // checks the condition again after every wakeup.
        synchronized (mSyncPauseObject) {
            while (!mReadyToPlay && !exitFlag) {
                try {
                    mSyncPauseObject.wait();
                } catch (Exception e) {
                    // no handle
                }
            }
        }
    }

    /**
     * Does the same as resume; terminate and release use it so that a paused loop wakes and sees
     * exitFlag.
     */
    public void syncNotify() {
        mReadyToPlay = true;
        synchronized (mSyncPauseObject) {
            mSyncPauseObject.notify();
        }
    }

    /**
     * Takes effect only when the loop next reaches waitPlay, after its current pass.
     */
    public void pause() {
        synchronized (mSyncPauseObject) {
            mReadyToPlay = false;
        }
    }

    public void resume() {
        mReadyToPlay = true;
        synchronized (mSyncPauseObject) {
            mSyncPauseObject.notify();
        }
    }

    public boolean isPlaying() {
        return mReadyToPlay;
    }

    /**
     * Returns the rotation tag in degrees, or 0 below API 17, when the tag is missing (parseInt
     * throws on null) or when the file cannot be read. The finally block releases the retriever
     * only when an exception left it set.
     */
    public static int detectVideoOrientation(String filename) {
        int video_orientation = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            MediaMetadataRetriever retriever = null;
            try {
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(filename);
                String v = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                video_orientation = Integer.parseInt(v);
                retriever.release();
                retriever = null;
            } catch (Exception e) {
                Log.e(TAG, "get orientation wrong:" + e.getMessage());
            } finally {
                if (null != retriever) {
                    try { retriever.release(); } catch (Exception e) { Log.e(TAG, "release failed"); }
                }
            }
        }

        return video_orientation;
    }
}

/*
 * Encodes frames to H.264 ("video/avc") with a surface-input MediaCodec and writes them into an
 * MP4 file with MediaMuxer. init, on Android 4.3 and later, configures and starts the codec, wraps
 * its input surface and creates the muxer. Each encodeAFrame call first drains pending output,
 * then copies the OutputSurface's pixels onto the encoder's surface with a presentation time and
 * swaps it in. The end-of-stream call instead signals EOS and drains until the encoder reports it.
 * The muxer starts only when drainEncoder sees the output format, so samples can be written only
 * after that point.
 */
package com.yy.shortvideo.mediacodec.videoencoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.yy.androidlib.util.logging.Logger;
import com.yy.shortvideo.mediacodec.opengl.InputSurfaceAPI18;
import com.yy.shortvideo.mediacodec.opengl.OutputSurface;
import com.yy.shortvideo.mediacodec.opengl.Texture2DRender;
import com.yy.shortvideo.utils.Log;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaCodecEncoder extends BaseVideoEncoder {

    private static final String TAG = "VideoEncodeHelper";

    private static final String MIME_TYPE = "video/avc";
    private static final int IFRAME_INTERVAL = 1;           // 1 seconds between I-frames
    private MediaCodec mEncodeCodec = null;
    private BufferedOutputStream mFileOutputStream = null;

    /**
     * Frames submitted since init; used for the fallback timestamp when the caller gives none.
     */
    private int mFrameCount = 0;

    private Texture2DRender mTexture2DRender = null;

    /**
     * MediaCodec specific data
     */
    private MediaCodec.BufferInfo mBufferInfo;
    private MediaMuxer mMuxer;
    /**
     * Stays -1 until drainEncoder adds the track on the first output format change.
     */
    private int mTrackIndex;
    /**
     * Set once the muxer has started. drainEncoder uses it to reject a second format change and to
     * refuse samples that arrive before the muxer starts.
     */
    private boolean mMuxerStarted;
    private InputSurfaceAPI18 mInputSurface;

    /**
     * Declared here as well as in the base class, so this class reads and writes its own field and
     * not the inherited one.
     */
    private OutputSurface mOutputSurface;

    @Override
    public boolean init(String strOutputFile, OutputSurface outputSurface, int iWidth, int iHeight, int iBitRate, int iFrameRate) {
        boolean bRet = true;

        mWidth = iWidth;
        mHeight = iHeight;
        mBitRate = iBitRate;
        mFrameRate = iFrameRate;

        // MediaCodec.createInputSurface and MediaMuxer need API 18. On older versions init returns
        // false, which lets VideoEncodeHelper fall back to FFmpeg in auto mode.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                mEncodeCodec = MediaCodec.createEncoderByType(MIME_TYPE);
                mOutputSurface = outputSurface;
                mBufferInfo = new MediaCodec.BufferInfo();
                MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, iWidth, iHeight);
                // The surface color format means frames arrive through the input surface, not
                // through input byte buffers.
                mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, iBitRate);
                mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, iFrameRate);
                // The I-frame interval is measured in seconds.
                mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
                mEncodeCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                // MediaCodec allows createInputSurface only after configure and before start.
                mInputSurface = new InputSurfaceAPI18(mEncodeCodec.createInputSurface());
            } catch (Exception e) {
                Log.e(TAG, "SDK version unable to instantiate " +MIME_TYPE+" mediacodec");
                return false;
            }
            mInputSurface.makeCurrent();
            mEncodeCodec.start();

            try {
                // If this fails, the codec has already started; returning false leads to release,
                // which stops it.
                mMuxer = new MediaMuxer(strOutputFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IOException ioe) {
                Log.e(TAG, "MediaMuxer creation failed", ioe);
                return false;
            }
            // The track is not known until the encoder reports its output format in drainEncoder.
            mTrackIndex = -1;
            mMuxerStarted = false;
            mFrameCount = 0;
        } else {
            Log.e(TAG, "SDK version lower than 4.3 to use mediacodec");
            bRet = false;
        }

        return bRet;
    }

    @Override
    public void release() {

        Log.d(TAG, "releasing encoder objects");
        try {
            if (mInputSurface != null) {
                // The texture render was created while this surface's context was current, so that
                // context is made current again before its GL objects are released.
                mInputSurface.makeCurrent();
            }
            if (mTexture2DRender != null) {
                mTexture2DRender.release();
                mTexture2DRender = null;
            }
            if (mInputSurface != null) {
                mInputSurface.release();
                mInputSurface = null;
            }
            if (mEncodeCodec != null) {
                // The codec is stopped before it is released.
                mEncodeCodec.stop();
                mEncodeCodec.release();
                mEncodeCodec = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to release encode resource:" + e.getMessage());
            e.printStackTrace();
        }

        // The muxer is stopped in its own try block, so it is still stopped and released when
        // codec teardown throws. Its stop throws if it was never started; that is caught here and
        // the muxer is released all the same.
        if (mMuxer != null) {
            try {
                mMuxer.stop();
            }catch (Exception e) {
                e.printStackTrace();
            }
            mMuxer.release();
            mMuxer = null;
        }
    }

    /**
     * Computes frameIdx * 1e9 / fps in long arithmetic. For example, frame 50 at 25 fps gives
     * 2,000,000,000 ns, which is 2 s. An fps of 0 throws ArithmeticException.
     */
    public static long computePresentationTimeNsec(int frameIdx, int fps) {
        final long ONE_BILLION = 1000000000;
        return frameIdx * ONE_BILLION / fps;
    }

    @Override
    public boolean encodeAFrame(boolean endOfStream, long presentationTimeUs) {
        boolean bRet = true;
        if (!endOfStream) {
            // Draining pending output before each new frame keeps the encoder's output queue from
            // filling. Exceptions raised on this path are not caught here.
            drainEncoder(false);
            if (mOutputSurface != null) {
                mOutputSurface.makeCurrent();
                // Pixels are read while the OutputSurface's context is current, before switching
                // to the encoder's surface.
                ByteBuffer pixelBuffer = mOutputSurface.getFrameByteBuffer();

                mInputSurface.makeCurrent();
                // A caller time in microseconds is turned into nanoseconds: 40,000 us becomes
                // 40,000,000 ns. A value of 0 or less falls back to the frame count, so frame 3 at
                // 25 fps gives 120,000,000 ns.
                if (presentationTimeUs > 0) {
                    mInputSurface.setPresentationTime(presentationTimeUs * 1000);
                } else {
                    mInputSurface.setPresentationTime(computePresentationTimeNsec(mFrameCount, mFrameRate));
                }

                // Created once, while the encoder surface is current, so its GL objects live in
                // that context.
                if (mTexture2DRender == null) {
                    mTexture2DRender = new Texture2DRender(mOutputSurface.getProjectionMatrix());
                }
                mTexture2DRender.setFrameSize(mWidth, mHeight);
                mTexture2DRender.updateTextureData(pixelBuffer, mWidth, mHeight);
                mTexture2DRender.drawFrame();
                // Swapping the buffers submits the drawn frame to the encoder at the time set
                // above.
                mInputSurface.swapBuffers();
            }
            // Counts up even when no output surface was available to draw from.
            mFrameCount ++;
        } else {
            try {
                // No frame is drawn on this path. Exceptions from the EOS drain are caught and
                // reported as false.
                drainEncoder(true);
            } catch (Exception e) {
                Logger.error(TAG, "failed to encode last frame", e);
                bRet = false;
            }
        }

        return bRet;
    }

    /**
     * Writes pending encoder output to the muxer; with endOfStream set, signals EOS and
     * waits until the encoder has delivered it.
     */
    private void drainEncoder(boolean endOfStream) {
        // Each dequeue waits up to 10 ms.
        final int TIMEOUT_USEC = 10000;
        if (endOfStream) {
            Log.d(TAG, "sending EOS to encoder");
            mEncodeCodec.signalEndOfInputStream();
        }

        // The buffer array is used only below API 21 and is refreshed on
        // INFO_OUTPUT_BUFFERS_CHANGED.
        ByteBuffer[] encoderOutputBuffers = mEncodeCodec.getOutputBuffers();
        while (true) {
            int encoderStatus = mEncodeCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Without EOS, the loop returns as soon as no output is ready. With EOS, it keeps
                // polling until the end-of-stream flag arrives.
                if (!endOfStream) {
                    break;      // out of while
                } else {
                    Log.d(TAG, "no output available, spinning to await EOS");
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                encoderOutputBuffers = mEncodeCodec.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The muxer can only be started once, so a second format change is treated as an
                // error.
                if (mMuxerStarted) {
                    throw new RuntimeException("format changed twice");
                }
                MediaFormat newFormat = mEncodeCodec.getOutputFormat();
                Log.d(TAG, "encoder output format changed: " + newFormat);

                // The track is added from the encoder's actual output format. The muxer must start
                // before any writeSampleData call.
                mTrackIndex = mMuxer.addTrack(newFormat);
                mMuxer.start();
                mMuxerStarted = true;
            } else if (encoderStatus < 0) {
                Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " +
                        encoderStatus);
                // let's ignore it
            } else {
                ByteBuffer encodedData = null;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    encodedData = mEncodeCodec.getOutputBuffer(encoderStatus);
                } else {
                    encodedData = encoderOutputBuffers[encoderStatus];
                }
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                            " was null");
                }

                // Codec config data is already carried in the format given to addTrack. Zeroing
                // the size skips writing it, while the buffer is still released below.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    Log.d(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
                    mBufferInfo.size = 0;
                }

                if (mBufferInfo.size != 0) {
                    if (!mMuxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }
                    // Restricts the buffer to the valid bytes described by mBufferInfo.
                    encodedData.position(mBufferInfo.offset);
                    encodedData.limit(mBufferInfo.offset + mBufferInfo.size);
                    mMuxer.writeSampleData(mTrackIndex, encodedData, mBufferInfo);
                }
                // Every dequeued index must be handed back to the codec, including zero-size ones.
                mEncodeCodec.releaseOutputBuffer(encoderStatus, false);

                // The end-of-stream flag always ends the loop. When EOS was not requested, a
                // warning is logged first.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        Log.w(TAG, "reached end of stream unexpectedly");
                    } else {
                        Log.d(TAG, "end of stream reached");
                    }
                    break;      // out of while
                }
            }
        }
    }


    public static boolean generateMP4File(String mp4OutputFilename, String videoTrackFile,
                                          String audioTrackFile) {

        return true;
    }
}

/*
 * The control calls play, pause, seekTo and stop only change fields under mLock and wake the
 * playing thread, which applies them between decode steps, so a pause or seek takes effect within
 * one input and one output step. setDataSource must come before play, since play does nothing
 * without a selected track format, and each new source first stops any running thread. Once the
 * thread has ended, the next play() starts a fresh thread from the beginning, because the thread's
 * exit leaves a seek to 0 pending.
 */
package com.yy.shortvideo.mediacodec.audio.audioplayer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.yy.shortvideo.callback.AudioDecodeCallback;
import com.yy.shortvideo.utils.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Plays the first audio track of a source: MediaExtractor, a MediaCodec decoder and an AudioTrack
 * on a thread of its own. Every decoded chunk goes to the AudioDecodeCallback as stereo 16-bit
 * PCM (mono is doubled), then to the AudioTrack, whose writes pace the thread; encode-only runs
 * without an AudioTrack, as fast as the decoder goes. The thread's end, at the end of the track
 * or on stop(), calls decodeFinished().
 */
public class AdvancedAudioPlayer implements Runnable {
    private static final String TAG = "AdvancedAudioPlayer";
    private static final int TIMEOUT_USEC = 10000;

    /**
     * Guards mPlaying, mStop, mSeekUs and mThread, and is the monitor the paused thread waits on.
     */
    private final Object mLock = new Object();
    private AudioDecodeCallback mCallback;
    private MediaExtractor mExtractor;
    private MediaFormat mFormat;
    private int mSampleRate = 0;
    /**
     * Replaced by the selected track's count; decodeLoop takes its own copy and updates it when
     * the decoder reports a new output format.
     */
    private int mChannels = 2;
    private long mDurationUs = 0;
    private boolean mLooping = false;
    private boolean mEncodeOnly = false;
    private int mPriority = android.os.Process.THREAD_PRIORITY_AUDIO;
    private Thread mThread;
    /**
     * Volatile so isPlaying() can read it without the lock.
     */
    private volatile boolean mPlaying = false;
    private boolean mStop = false;
    /**
     * Pending seek in microseconds, -1 meaning none; the playing thread takes and clears it at the
     * top of each loop pass.
     */
    private long mSeekUs = -1;

    public void setAudioDecodeCallback(AudioDecodeCallback callback) {
        mCallback = callback;
    }

    /**
     * Fails with an unchecked exception when the file has no readable audio track.
     */
    public void setDataSource(String path) {
        // Stops any running thread and releases the old extractor before opening the new source.
        reset();
        mExtractor = new MediaExtractor();
        try {
            mExtractor.setDataSource(path);
        } catch (IOException e) {
            // Wrapped in an unchecked exception, unlike the descriptor overload, which throws
            // IOException.
            throw new IllegalArgumentException("cannot open " + path, e);
        }
        selectAudioTrack();
    }

    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        reset();
        mExtractor = new MediaExtractor();
        mExtractor.setDataSource(fd, offset, length);
        selectAudioTrack();
    }

    private void selectAudioTrack() {
        for (int i = 0; i < mExtractor.getTrackCount(); i++) {
            MediaFormat format = mExtractor.getTrackFormat(i);
            // The first audio track is used and the rest stay unselected.
            if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                mExtractor.selectTrack(i);
                mFormat = format;
                mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                mChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                // Duration is optional in the format; without it getDurationMs() returns 0.
                mDurationUs = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
                return;
            }
        }
        // Thrown with the extractor still set but mFormat null, so a later play() does nothing.
        throw new IllegalArgumentException("no audio track");
    }

    /**
     * Stops playback and drops the source.
     */
    public void reset() {
        stop();
        if (mExtractor != null) {
            mExtractor.release();
            mExtractor = null;
        }
        mFormat = null;
        // A new source starts at its beginning rather than at a seek left over from this one.
        mSeekUs = -1;
    }

    public void release() {
        reset();
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public long getDurationMs() {
        return mDurationUs / 1000;
    }

    public void setLooping(boolean looping) {
        mLooping = looping;
    }

    public void setEncodeOnly(boolean encodeOnly) {
        mEncodeOnly = encodeOnly;
    }

    public void setPlayPriority(int priority) {
        mPriority = priority;
    }

    /**
     * Starts the playing thread, or resumes it after pause().
     */
    public void play() {
        synchronized (mLock) {
            // A live thread is only resumed, and onRestart fires only when it was actually paused.
            if (mThread != null && mThread.isAlive()) {
                if (!mPlaying) {
                    mPlaying = true;
                    mLock.notifyAll();
                    if (mCallback != null) {
                        mCallback.onRestart();
                    }
                }
                return;
            }
            // With no source selected there is nothing to play.
            if (mFormat == null) {
                return;
            }
            // stop() and reset() leave mStop true; without clearing it the new thread's loop would
            // end at once.
            mStop = false;
            mPlaying = true;
            mThread = new Thread(this, "Audio Player");
            mThread.start();
        }
    }

    public void pause() {
        synchronized (mLock) {
            // Only the flag changes here; the playing thread pauses the AudioTrack at its next
            // waitPlaying check.
            if (mPlaying) {
                mPlaying = false;
                if (mCallback != null) {
                    mCallback.onPause();
                }
            }
        }
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public void seekTo(long positionMs) {
        synchronized (mLock) {
            // Applied by the playing thread on its next loop pass; with no thread running it waits
            // for the next play().
            mSeekUs = positionMs * 1000;
        }
    }

    /**
     * Ends the playing thread, which calls decodeFinished(); returns once it has.
     */
    public void stop() {
        Thread thread;
        synchronized (mLock) {
            thread = mThread;
            mStop = true;
            mLock.notifyAll();
        }
        // Skips the join when called from the playing thread itself, for example from a callback,
        // since that thread would wait on itself forever.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Log.e(TAG, "interrupted while stopping");
            }
        }
    }

    @Override
    public void run() {
        // The audio priority unless setPlayPriority changed it.
        android.os.Process.setThreadPriority(mPriority);
        MediaCodec codec = null;
        AudioTrack track = null;
        try {
            codec = MediaCodec.createDecoderByType(mFormat.getString(MediaFormat.KEY_MIME));
            codec.configure(mFormat, null, null, 0);
            codec.start();
            if (!mEncodeOnly) {
                // Always stereo 16-bit because decodeLoop doubles mono; the buffer is the platform
                // minimum or 8192 bytes, whichever is larger.
                int minSize = AudioTrack.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT);
                track = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, 8192), AudioTrack.MODE_STREAM);
                track.play();
            }
            if (mCallback != null) {
                // preStart runs on the playing thread once the codec and track are ready and
                // before the first sample.
                mCallback.preStart();
            }
            decodeLoop(codec, track);
        } catch (Exception e) {
            Log.e(TAG, "audio playback failed:", e);
        } finally {
            if (codec != null) {
                codec.release();
            }
            if (track != null) {
                track.release();
            }
            synchronized (mLock) {
                mPlaying = false;
                // Leaves a seek to 0 pending, so the next play(), which starts a new thread,
                // begins at the start of the track.
                mSeekUs = 0;
            }
            if (mCallback != null) {
                // Called on every exit: end of track, stop() or failed setup.
                mCallback.decodeFinished();
            }
        }
    }

    private void decodeLoop(MediaCodec codec, AudioTrack track) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputDone = false;
        int channels = mChannels;
        // Each pass honours pause or stop, applies a pending seek, feeds at most one input sample
        // and takes at most one output buffer.
        while (waitPlaying(track)) {
            long seekUs;
            synchronized (mLock) {
                seekUs = mSeekUs;
                mSeekUs = -1;
            }
            if (seekUs >= 0) {
                // Moves to the nearest sync sample, which may not be the exact time; flush drops
                // everything the codec still holds from before the seek.
                mExtractor.seekTo(seekUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                codec.flush();
                // Feeding starts again even if the end of input had already been reached.
                inputDone = false;
            }
            if (!inputDone) {
                int index = codec.dequeueInputBuffer(TIMEOUT_USEC);
                if (index >= 0) {
                    int size = mExtractor.readSampleData(codec.getInputBuffer(index), 0);
                    if (size < 0) {
                        // The end of extractor data becomes an empty end-of-stream input; output
                        // keeps draining until the codec passes the flag out.
                        codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        codec.queueInputBuffer(index, 0, size, mExtractor.getSampleTime(), 0);
                        mExtractor.advance();
                    }
                }
            }
            int index = codec.dequeueOutputBuffer(info, TIMEOUT_USEC);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = codec.getOutputFormat();
                if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                    // channels decides whether the output below is doubled from mono.
                    channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                }
            } else if (index >= 0) {
                if (info.size > 0) {
                    byte[] pcm = new byte[info.size];
                    ByteBuffer output = codec.getOutputBuffer(index);
                    output.position(info.offset);
                    output.get(pcm);
                    if (channels == 1) {
                        // Converted before both the callback and the track, which expect stereo.
                        pcm = monoToStereo(pcm);
                    }
                    if (mCallback != null) {
                        // The callback sees each chunk before it is written to the track.
                        mCallback.decodeAFrame(pcm, info.presentationTimeUs);
                    }
                    if (track != null) {
                        // A blocking stream write, so playback speed paces this loop; in
                        // encode-only mode there is no track and nothing slows it.
                        track.write(pcm, 0, pcm.length);
                    }
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    // Without looping, returning ends run(), which releases everything and calls
                    // decodeFinished.
                    if (!mLooping) {
                        return;
                    }
                    // Looping restarts from the beginning within the same thread.
                    mExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    codec.flush();
                    inputDone = false;
                    if (mCallback != null) {
                        mCallback.onRestart();
                    }
                }
            }
        }
    }

    /**
     * Blocks while paused; false once stopped.
     */
    private boolean waitPlaying(AudioTrack track) {
        synchronized (mLock) {
            if (!mPlaying && !mStop) {
                if (track != null) {
                    // The track is paused once, on entering the wait, not on every wake-up.
                    track.pause();
                }
                while (!mPlaying && !mStop) {
                    try {
                        mLock.wait();
                    } catch (InterruptedException e) {
                        // An interrupt is treated like stop.
                        return false;
                    }
                }
                // The track restarts only on resume, not on stop.
                if (track != null && !mStop) {
                    track.play();
                }
            }
            return !mStop;
        }
    }

    private static byte[] monoToStereo(byte[] mono) {
        byte[] stereo = new byte[mono.length * 2];
        // Each 2-byte sample is written twice, left then right, so bytes a b become a b a b; an
        // odd final byte is not copied, leaving the last output bytes 0.
        for (int i = 0; i + 1 < mono.length; i += 2) {
            stereo[2 * i] = stereo[2 * i + 2] = mono[i];
            stereo[2 * i + 1] = stereo[2 * i + 3] = mono[i + 1];
        }
        return stereo;
    }
}

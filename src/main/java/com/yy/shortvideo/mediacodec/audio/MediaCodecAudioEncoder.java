/*
 * Input PCM is pushed into the codec's input buffers, and output is drained after every attempt so
 * neither side stalls; each encoded frame gets an ADTS header and is appended to the file, giving
 * a raw AAC stream. Timestamps come from the number of bytes queued so far, which assumes 16-bit
 * samples. In the threaded mode an unbounded queue carries copies of the chunks to the writer
 * thread, which finishes and closes the encoder itself.
 */
package com.yy.shortvideo.mediacodec.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.yy.shortvideo.utils.Log;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Encodes interleaved 16-bit PCM to AAC-LC with MediaCodec and writes each frame to the file with
 * a 7-byte ADTS header. The file exists from the constructor on. Either call writeChunk,
 * finishWriting and close on one thread, or startThread, writeChunkInThread and
 * finishWritingInThread, which hands the chunks to a writer thread.
 */
public class MediaCodecAudioEncoder {
    private static final String TAG = "MediaCodecAudioEncoder";
    private static final String MIME_TYPE = "audio/mp4a-latm";
    /**
     * 128 kbit/s regardless of sample rate or channel count.
     */
    private static final int BIT_RATE = 128000;
    /**
     * Each dequeue waits at most 10 ms.
     */
    private static final int TIMEOUT_USEC = 10000;
    /**
     * A rate's position in this table is the ADTS sampling-frequency index written into the
     * header.
     */
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000,
            22050, 16000, 12000, 11025, 8000, 7350};
    /**
     * Matched by identity, not content: an empty chunk from a caller is cloned into a different
     * array and so never ends the stream.
     */
    private static final byte[] END_OF_CHUNKS = new byte[0];

    private final int mSampleRate;
    private final int mChannels;
    private MediaCodec mCodec;
    private BufferedOutputStream mOutputStream;
    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    /**
     * Bytes handed to the codec so far, which serve as the clock for presentationTimeUs.
     */
    private long mBytesQueued = 0;
    private LinkedBlockingQueue<byte[]> mChunks;
    private Thread mThread;

    public MediaCodecAudioEncoder(String outputFile, int sampleRate, int channels) throws IOException {
        mSampleRate = sampleRate;
        mChannels = channels;
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        mCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mCodec.start();
        mOutputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
    }

    public void writeChunk(byte[] pcm, int offset, int length) throws IOException {
        // A chunk larger than one input buffer is split across several, and the loop ends only
        // when every byte is queued.
        while (length > 0) {
            int index = mCodec.dequeueInputBuffer(TIMEOUT_USEC);
            if (index >= 0) {
                ByteBuffer input = mCodec.getInputBuffer(index);
                input.clear();
                int size = Math.min(length, input.remaining());
                input.put(pcm, offset, size);
                // The timestamp is taken before mBytesQueued grows, so it marks where this piece
                // starts.
                mCodec.queueInputBuffer(index, 0, size, presentationTimeUs(), 0);
                mBytesQueued += size;
                offset += size;
                length -= size;
            }
            // Drains on every pass, even when no input buffer was free, so the codec can hand an
            // input buffer back.
            drain(false);
        }
    }

    public void finishWriting() throws IOException {
        int index;
        // Keeps draining while it waits, so the codec can free an input buffer for the end marker.
        while ((index = mCodec.dequeueInputBuffer(TIMEOUT_USEC)) < 0) {
            drain(false);
        }
        // An empty buffer that carries only the end-of-stream flag.
        mCodec.queueInputBuffer(index, 0, 0, presentationTimeUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        // drain(true) keeps polling until the end flag appears, so every frame is written before
        // this returns.
        drain(true);
    }

    public void close() throws IOException {
        try {
            // The stream is closed in finally, so the file is closed even if stopping the codec
            // throws.
            mCodec.stop();
            mCodec.release();
        } finally {
            mOutputStream.close();
        }
    }

    public void startThread() {
        mChunks = new LinkedBlockingQueue<>();
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] chunk;
                    // take() blocks while the queue is empty.
                    while ((chunk = mChunks.take()) != END_OF_CHUNKS) {
                        writeChunk(chunk, 0, chunk.length);
                    }
                    // Reached only after the sentinel; an exception ends the thread with only what
                    // was written so far.
                    finishWriting();
                } catch (Exception e) {
                    Log.e(TAG, "audio encoding failed:", e);
                } finally {
                    try {
                        // In this mode the writer thread owns the codec and closes it on every
                        // exit path.
                        close();
                    } catch (Exception e) {
                        Log.e(TAG, "failed to close the audio file:", e);
                    }
                }
            }
        }, "AAC Encoder");
        mThread.start();
    }

    /**
     * The chunk is copied, because the caller may reuse its array.
     */
    public void writeChunkInThread(byte[] pcm) {
        mChunks.add(pcm.clone());
    }

    /**
     * Returns once the file is complete.
     */
    public void finishWritingInThread() throws InterruptedException {
        mChunks.add(END_OF_CHUNKS);
        // join waits for finishWriting and close on the writer thread; errors there are only
        // logged, so returning does not mean success.
        mThread.join();
    }

    private long presentationTimeUs() {
        // Frames so far divided by the sample rate: 176,400 bytes of 44.1 kHz stereo is 176400 / 4
        // = 44,100 frames, so 1,000,000 us.
        return mBytesQueued / (2 * mChannels) * 1000000L / mSampleRate;
    }

    private void drain(boolean endOfStream) throws IOException {
        while (true) {
            int index = mCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            // With endOfStream false, no output yet means return and feed more input; with true it
            // keeps looping until the end flag.
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return;
                }
            } else if (index >= 0) {
                // Codec config buffers are skipped because each ADTS header carries profile, rate
                // and channels itself; empty buffers would add nothing.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && mBufferInfo.size > 0) {
                    ByteBuffer output = mCodec.getOutputBuffer(index);
                    byte[] frame = new byte[mBufferInfo.size];
                    // Reads from the codec's offset, not from 0, and exactly size bytes.
                    output.position(mBufferInfo.offset);
                    output.get(frame);
                    mOutputStream.write(adtsHeader(frame.length));
                    mOutputStream.write(frame);
                }
                // Released in every case, skipped config buffers included, so the codec gets its
                // buffer back.
                mCodec.releaseOutputBuffer(index, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    private byte[] adtsHeader(int payloadLength) {
        // The ADTS frame length counts the 7 header bytes too.
        int length = payloadLength + 7;
        // Defaults to 4, the 44100 entry, for a rate not in the table.
        int frequencyIndex = 4;
        for (int i = 0; i < SAMPLE_RATES.length; i++) {
            if (SAMPLE_RATES[i] == mSampleRate) {
                frequencyIndex = i;
            }
        }
        // ADTS stores the object type minus one in two bits, so LC is written as 1.
        int profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
        // The 13-bit length is split over bytes 3 to 5: a 371-byte payload gives length 378, so
        // byte 4 is (378 >> 3) & 0xFF = 47 and byte 5 is ((378 & 7) << 5) | 0x1F = 95. At 44100 Hz
        // stereo, byte 2 is (1 << 6) | (4 << 2) | 0 = 80 and byte 3 is ((2 & 3) << 6) | 0 = 128.
        return new byte[]{
                (byte) 0xFF,
                (byte) 0xF1,
                (byte) (((profile - 1) << 6) | (frequencyIndex << 2) | (mChannels >> 2)),
                (byte) (((mChannels & 3) << 6) | (length >> 11)),
                (byte) ((length >> 3) & 0xFF),
                (byte) (((length & 7) << 5) | 0x1F),
                (byte) 0xFC};
    }
}

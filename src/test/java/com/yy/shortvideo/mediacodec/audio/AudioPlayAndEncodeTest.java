/*
 * Plays a registered mono MP3 track through AdvancedAudioPlayer in a loop while each decoded frame
 * goes to MediaCodecAudioEncoder. Playback stops once the first loop restart is seen. The shadow
 * AudioTrack must receive one pass of the track as 16-bit stereo at 22050 Hz. The AAC file must be
 * a run of ADTS frames whose payloads, joined, equal that same stereo PCM.
 */
package com.yy.shortvideo.mediacodec.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.yy.shortvideo.callback.AudioDecodeCallback;
import com.yy.shortvideo.mediacodec.audio.audioplayer.AdvancedAudioPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayAndEncodeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aLoopingTrackPlaysAsStereoPcmIntoTheAacWriterUntilStopped() throws Exception {
        byte[] mono = new byte[600];
        byte[] stereo = new byte[1200];
        for (int i = 0; i < mono.length; i++) {
            mono[i] = (byte) (i % 251);
            // Copies each two-byte mono sample into both channels: i=0 and 1 fill bytes 0,1 and
            // 2,3; i=2 and 3 fill 4,5 and 6,7; so 600 mono bytes give 1200 stereo.
            stereo[(i / 2) * 4 + i % 2] = stereo[(i / 2) * 4 + 2 + i % 2] = mono[i];
        }
        String src = tmp.getRoot() + "/music.mp3";
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 22050, 1);
        // 13605 µs is 300 samples at 22050 Hz, the 600 bytes of 16-bit mono.
        format.setLong(MediaFormat.KEY_DURATION, 13605);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(src), format, mono);
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        AtomicInteger trackRate = new AtomicInteger();
        // Records every buffer the AudioTrack receives, with its rate times channels.
        ShadowAudioTrack.addAudioDataListener((track, audioData, audioFormat) -> {
            trackRate.set(audioFormat.getSampleRate() * audioFormat.getChannelCount());
            played.write(audioData, 0, audioData.length);
        });

        AdvancedAudioPlayer player = new AdvancedAudioPlayer();
        player.setDataSource(src);
        String aac = tmp.getRoot() + "/temp0.aac";
        // Two channels at the player's rate, matching the stereo the player emits.
        MediaCodecAudioEncoder encoder = new MediaCodecAudioEncoder(aac, player.getSampleRate(), 2);
        encoder.startThread();
        // Released by onRestart, when the looping player starts its second pass.
        CountDownLatch looped = new CountDownLatch(1);
        AtomicInteger finished = new AtomicInteger();
        player.setAudioDecodeCallback(new AudioDecodeCallback() {
            public void preStart() {
            }

            public void decodeAFrame(byte[] data, long pts) {
                encoder.writeChunkInThread(data);
            }

            public void decodeFinished() {
                finished.incrementAndGet();
            }

            public void onPause() {
            }

            public void onRestart() {
                looped.countDown();
            }
        });
        player.setLooping(true);
        player.play();
        assertTrue(looped.await(10, TimeUnit.SECONDS));
        player.stop();
        encoder.finishWritingInThread();

        assertEquals(1, finished.get());
        assertEquals(22050 * 2, trackRate.get());
        assertArrayEquals(stereo, played.toByteArray());
        // ADTS frames: sync word, AAC-LC, 22050 Hz (index 7), 2 channels, frame length; the
        // payloads hold the PCM (the encoder here passes it through).
        byte[] file = Files.readAllBytes(new File(aac).toPath());
        ByteArrayOutputStream payloads = new ByteArrayOutputStream();
        // Walks frame by frame: each header's 13-bit length covers its 7-byte header and payload,
        // so at lands on the next frame.
        for (int at = 0; at < file.length; ) {
            assertEquals(0xFFF1, ((file[at] & 0xFF) << 8) | (file[at + 1] & 0xFF));
            assertEquals((1 << 6) | (7 << 2), file[at + 2] & 0xFF);
            assertEquals(2, (file[at + 3] & 0xC0) >> 6);
            // Two low bits of byte 3, all of byte 4 and the top three bits of byte 5. For a
            // 1031-byte frame these read 0, 128 and 7, and 0<<11 | 128<<3 | 7 = 1031.
            int length = ((file[at + 3] & 3) << 11) | ((file[at + 4] & 0xFF) << 3) | ((file[at + 5] & 0xFF) >> 5);
            // The header has no CRC, as the 1 in the sync word's low bit marks, so the payload is
            // length minus 7.
            payloads.write(file, at + 7, length - 7);
            at += length;
        }
        assertArrayEquals(stereo, payloads.toByteArray());
    }
}

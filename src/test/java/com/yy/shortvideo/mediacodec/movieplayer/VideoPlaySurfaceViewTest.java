/*
 * Plays a video track registered with ShadowMediaExtractor through VideoPlaySurfaceView and checks
 * that decoded frames reach a frame filter callback. The view needs surfaceCreated before
 * setDataSource and prepare. Both release and surfaceDestroyed end the filter with its finished
 * call. Latches and semaphores let the test thread wait for callbacks that arrive on the player's
 * own threads, each with a 10-second limit so a stalled player fails instead of hanging.
 */
package com.yy.shortvideo.mediacodec.movieplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.yy.shortvideo.callback.VideoFrameFilterCallback;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoPlaySurfaceViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theViewsFrameFilterGetsTheDecodedFrames() throws Exception {
        String src = tmp.getRoot() + "/clip.mp4";
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 480, 480);
        // The track's sample data is 512 zero bytes; only the format's mime and size matter to
        // what is checked.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(src), format, new byte[512]);
        // Copy-on-write because the filter adds from the decoding thread while the test thread
        // reads.
        List<String> frames = new CopyOnWriteArrayList<>();
        CountDownLatch filtered = new CountDownLatch(1);
        CountDownLatch finished = new CountDownLatch(1);
        VideoPlaySurfaceView view = new VideoPlaySurfaceView(RuntimeEnvironment.getApplication(),
                new VideoFrameFilterCallback() {
                    public void onVideoFrameFilterProcess(ByteBuffer frame, int width, int height, int stride, int format) {
                        // Puts the frame's width and height next to the stride and format
                        // arguments, so one string compares all four.
                        frames.add(width + "x" + height + " in " + stride + "x" + format);
                        filtered.countDown();
                    }

                    public void onVideoFrameFilterFinished() {
                        finished.countDown();
                    }
                });

        view.surfaceCreated(view.getHolder());
        // The surface is 720x720, larger than the 480x480 video; the expected string has the
        // video's size for width and height and 720 in the last two arguments.
        view.surfaceChanged(view.getHolder(), 0, 720, 720);
        view.setDataSource(src);
        view.prepare();
        assertTrue(filtered.await(10, TimeUnit.SECONDS));
        view.release();

        // release must end the filter with onVideoFrameFilterFinished.
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        assertEquals("480x480 in 720x720", frames.get(0));
    }

    @Test
    public void aFilterSetLaterGetsTheFramesAndThePlayerStopsAndComesBackWithItsSurface() throws Exception {
        String src = tmp.getRoot() + "/clip.mp4";
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(src),
                MediaFormat.createVideoFormat("video/avc", 480, 480), new byte[512]);
        Semaphore filtered = new Semaphore(0);
        Semaphore finished = new Semaphore(0);
        VideoPlaySurfaceView view = new VideoPlaySurfaceView(RuntimeEnvironment.getApplication());
        view.surfaceCreated(view.getHolder());
        // The filter is set after construction and after the surface exists, but before any data
        // source.
        view.setVideoFrameFilterCallback(new VideoFrameFilterCallback() {
            public void onVideoFrameFilterProcess(ByteBuffer frame, int width, int height, int stride, int format) {
                filtered.release();
            }

            public void onVideoFrameFilterFinished() {
                finished.release();
            }
        });
        view.setDataSource(src);
        view.prepare();
        assertTrue(filtered.tryAcquire(10, TimeUnit.SECONDS));

        view.surfaceDestroyed(view.getHolder());
        // No wait here: surfaceDestroyed must call the finished callback before it returns.
        assertTrue(finished.tryAcquire());
        view.surfaceCreated(view.getHolder());
        // A new surface brings frames back for the same source without another prepare.
        assertTrue(filtered.tryAcquire(10, TimeUnit.SECONDS));
        view.release();
        assertTrue(finished.tryAcquire(10, TimeUnit.SECONDS));
    }

    @Test
    public void prepareReturnsWhenTheDecoderCannotBeSetUp() throws Exception {
        String src = tmp.getRoot() + "/unsized.mp4";
        // A format with a mime but no width or height, so the decoder cannot be set up.
        MediaFormat noSize = new MediaFormat();
        noSize.setString(MediaFormat.KEY_MIME, "video/avc");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(src), noSize, new byte[512]);
        VideoPlaySurfaceView view = new VideoPlaySurfaceView(RuntimeEnvironment.getApplication());
        view.surfaceCreated(view.getHolder());
        view.setDataSource(src);

        // prepare runs on its own daemon thread, so a prepare that never returns fails the assert
        // after 10 seconds instead of blocking the run, and doesn't keep the JVM alive.
        Thread preparing = new Thread(view::prepare);
        preparing.setDaemon(true);
        preparing.start();
        preparing.join(10000);
        assertFalse(preparing.isAlive());
        view.release();
    }
}

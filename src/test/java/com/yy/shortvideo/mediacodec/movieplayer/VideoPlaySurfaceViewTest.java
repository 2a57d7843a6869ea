package com.yy.shortvideo.mediacodec.movieplayer;

import static org.junit.Assert.assertEquals;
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
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoPlaySurfaceViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theViewsFrameFilterGetsTheDecodedFrames() throws Exception {
        String src = tmp.getRoot() + "/clip.mp4";
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 480, 480);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(src), format, new byte[512]);
        List<String> frames = new CopyOnWriteArrayList<>();
        CountDownLatch filtered = new CountDownLatch(1);
        CountDownLatch finished = new CountDownLatch(1);
        VideoPlaySurfaceView view = new VideoPlaySurfaceView(RuntimeEnvironment.getApplication(),
                new VideoFrameFilterCallback() {
                    public void onVideoFrameFilterProcess(ByteBuffer frame, int width, int height, int stride, int format) {
                        frames.add(width + "x" + height + " in " + stride + "x" + format);
                        filtered.countDown();
                    }

                    public void onVideoFrameFilterFinished() {
                        finished.countDown();
                    }
                });

        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), 0, 720, 720);
        view.setDataSource(src);
        view.prepare();
        assertTrue(filtered.await(10, TimeUnit.SECONDS));
        view.release();

        assertTrue(finished.await(10, TimeUnit.SECONDS));
        assertEquals("480x480 in 720x720", frames.get(0));
    }
}

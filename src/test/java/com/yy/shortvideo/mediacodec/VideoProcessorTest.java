/*
 * Runs VideoProcessor on a fake H.264 source registered with the shadow extractor and reads each
 * result from the callback through a one-slot queue. A full run must report success with the
 * output path. It must also write MPEG-4 frames of the output size, one per decoded frame, as
 * checked with probe. A run terminated straight after starting must report failure with no path.
 */
package com.yy.shortvideo.mediacodec;

import static com.yy.shortvideo.MediaTools.probe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.yy.shortvideo.callback.VideoProcessCallback;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoProcessorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Capacity one: a second callback before the first is taken makes add throw.
     */
    private final BlockingQueue<Object[]> results = new ArrayBlockingQueue<>(1);
    private final VideoProcessCallback callback = new VideoProcessCallback() {
        @Override
        public void onVideoProcessFinished(boolean success, Object obj) {
            // The test thread takes this pair with a poll that waits up to 30 seconds.
            results.add(new Object[]{success, obj});
        }
    };

    /** A registered 640x480 H.264 track of three 512-byte samples: three decoded frames. */
    private String registeredVideo() {
        String src = tmp.getRoot() + "/src.mp4";
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 640, 480);
        format.setLong(MediaFormat.KEY_DURATION, 120000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(src), format, new byte[3 * 512]);
        return src;
    }

    @Test
    public void processWritesOneMpeg4FrameOfTheOutputSizePerDecodedFrame() throws Exception {
        String dst = tmp.getRoot() + "/out.mp4";
        // A 640x480 source; the probe below expects 480x480 output.
        VideoProcessor.getInstance().process(registeredVideo(), dst, 640, 480, 80, 0, 480, 480, 0, -1,
                null, callback);

        Object[] result = results.poll(30, TimeUnit.SECONDS);
        assertEquals(true, result[0]);
        assertEquals(dst, result[1]);
        // probe prints codec name, width, height and counted frames one per line: mpeg4, 480, 480
        // and 3 for the three samples.
        assertEquals("mpeg4\n480\n480\n3", probe(dst, "-count_frames", "-show_entries",
                "stream=codec_name,width,height,nb_read_frames"));
    }

    @Test
    public void terminateReportsFailureWithoutAPath() throws Exception {
        VideoProcessor.getInstance().process(registeredVideo(), tmp.getRoot() + "/out.mp4", 480, 480,
                null, callback);
        // Called right after process, so the run ends early and must report failure.
        VideoProcessor.getInstance().terminate();

        Object[] result = results.poll(30, TimeUnit.SECONDS);
        assertEquals(false, result[0]);
        assertNull(result[1]);
    }
}

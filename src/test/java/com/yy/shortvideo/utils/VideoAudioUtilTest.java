/*
 * Builds real media with the ffmpeg command line, runs VideoAudioUtil's merge steps and then its
 * mux step on it, and checks the result with MediaTools.probe. A second test checks that FFMpeg
 * copies the bundled pngs asset folder into the app folder.
 */
package com.yy.shortvideo.utils;

import static com.yy.shortvideo.MediaTools.probe;
import static com.yy.shortvideo.MediaTools.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.yy.shortvideo.ffmpeg.FFMpeg;
import com.yy.shortvideo.model.ApplicationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VideoAudioUtilTest {

    @Test
    public void segmentsAreMergedAndMuxedIntoOneVideoWithItsAudio() throws Exception {
        ApplicationManager.getInstance().checkCreateAppFolders();
        // Segments are written beside MUX_FILE, whose folder may not exist yet.
        new File(VideoAudioUtil.MUX_FILE).getParentFile().mkdirs();
        String dir = new File(VideoAudioUtil.MUX_FILE).getParent();
        String[] videos = {dir + "/temp0.mp4", dir + "/temp1.mp4"};
        String[] audios = {dir + "/temp0.aac", dir + "/temp1.aac"};
        for (int i = 0; i < 2; i++) {
            // One second of a 160x160 test pattern at 25 fps, encoded as H.264, for each segment.
            run("ffmpeg", "-nostdin", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x160:rate=25",
                    "-t", "1", "-c:v", "libx264", "-pix_fmt", "yuv420p", videos[i]);
            // One second of stereo sine as AAC in a raw ADTS stream.
            run("ffmpeg", "-nostdin", "-v", "error", "-f", "lavfi", "-i", "sine=sample_rate=44100",
                    "-t", "1", "-ac", "2", "-c:a", "aac", "-f", "adts", audios[i]);
        }

        String video = VideoAudioUtil.mergeVideoFiles(Arrays.asList(videos));
        String audio = VideoAudioUtil.mergeFFMpegAudioOrVideoFiles(Arrays.asList(audios), false);
        String muxed = VideoAudioUtil.muxVideoAudioFiles(video, audio);

        assertEquals(VideoAudioUtil.MUX_FILE, muxed);
        // One stream of each type, listed in this order.
        assertEquals("video\naudio", probe(muxed, "-show_entries", "stream=codec_type"));
        // Two one-second segments give about 2.0 s; 0.15 s of slack allows for small timing
        // differences from the encoders.
        assertEquals(2.0, Double.parseDouble(probe(muxed, "-show_entries", "format=duration")), 0.15);

        // A segment that can't be read fails the merge rather than being left out.
        assertNull(VideoAudioUtil.mergeVideoFiles(Arrays.asList(videos[0], dir + "/missing.mp4", videos[1])));
    }

    @Test
    public void theBundledPngsAreCopiedToTheAppsAssetsFolder() {
        ApplicationManager.getInstance().checkCreateAppFolders();
        FFMpeg.getInstance().duplicateAssets("pngs");

        File copy = new File(ApplicationManager.getInstance().getAppFolderName(), "Assets/pngs/gif0004.png");
        // The relative path resolves against the test's working directory; equal lengths stand for
        // a full copy.
        assertEquals(new File("src/main/assets/pngs/gif0004.png").length(), copy.length());
    }
}

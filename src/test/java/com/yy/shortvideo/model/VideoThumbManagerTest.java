/*
 * Checks that VideoThumbManager posts one thumbnail message per index and one big-frame message
 * with the frame at the selected time. It reads frames from Robolectric's shadow retriever and
 * delivers to a main-looper Handler, which the test pumps until the big frame arrives.
 */
package com.yy.shortvideo.model;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoThumbManagerTest {

    @Test
    public void postsEachThumbnailAndTheBigFrameAtTheSelectedTime() throws Exception {
        String video = "/sdcard/DCIM/ShortVideo/Video/clip.mp4";
        for (int i = 0; i < 4; i++) {
            // Frame times are in microseconds, so the four 64x64 frames sit at 0, 1, 2 and 3
            // seconds.
            ShadowMediaMetadataRetriever.addFrame(video, i * 1000000L,
                    Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        }
        Bitmap selected = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
        // A frame of another size at 2.5 s lets the asserts tell the big picture apart from the
        // thumbnails.
        ShadowMediaMetadataRetriever.addFrame(video, 2500000L, selected);

        final List<Message> thumbs = new ArrayList<>();
        final Bitmap[] big = new Bitmap[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == VideoThumbManager.MSG_GETAPICTURE) {
                    // Copied because the looper recycles the message once handleMessage returns.
                    thumbs.add(Message.obtain(msg));
                } else if (msg.what == VideoThumbManager.MSG_GETBIGPICTURE) {
                    big[0] = (Bitmap) msg.obj;
                }
            }
        };
        VideoThumbManager manager = new VideoThumbManager();
        manager.getBitmapsFromVideo(handler, 0, video, 4000, 2500, 4, 16);
        long deadline = System.currentTimeMillis() + 10000;
        while (big[0] == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            // The manager posts from its own thread, and the paused main looper runs those
            // messages only when idled, so the loop sleeps and idles for up to 10 seconds.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Released before the asserts, so its work is stopped whether or not they pass.
        manager.release();

        assertEquals(48, big[0].getWidth());
        assertEquals(32, big[0].getHeight());
        assertEquals(4, thumbs.size());
        for (int i = 0; i < 4; i++) {
            // Thumbnails arrive in index order, each 16 px wide, the width passed as the last
            // argument.
            assertEquals(i, thumbs.get(i).arg1);
            assertEquals(16, ((Bitmap) thumbs.get(i).obj).getWidth());
        }
    }
}

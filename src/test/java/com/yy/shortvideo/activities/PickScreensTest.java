/*
 * Pushes the music, video and cover pickers past their usual cases. These are more music
 * categories than fit on screen, a highlight that moves off a row, and a video larger than an int
 * can count. They also include a media store that returns no cursor, and a cover screen recreated
 * and then closed with a thumbnail still queued. Each test starts from
 * CaptureAndEditJobsTest.prepareScreens and borrows its media store provider, video rows, await
 * and surface helpers. Files come from a per-test temporary folder.
 */
package com.yy.shortvideo.activities;

import static com.yy.shortvideo.activities.CaptureAndEditJobsTest.await;
import static com.yy.shortvideo.activities.CaptureAndEditJobsTest.videoRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.yy.shortvideo.R;
import com.yy.shortvideo.adapters.MusicListAdapter;
import com.yy.shortvideo.entity.MusicInfo;
import com.yy.shortvideo.model.ResourceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The music, video and cover pickers on longer lists, large videos and a missing media store. */
@RunWith(RobolectricTestRunner.class)
public class PickScreensTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A media store that can't be read: every query gives no cursor. */
    public static class NoMediaStoreProvider extends CaptureAndEditJobsTest.MediaStoreProvider {
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }
    }

    @Before
    public void setUp() throws Exception {
        CaptureAndEditJobsTest.prepareScreens();
    }

    @Test
    public void theLocalMusicRowAndTheCategoryRowsKeepTheirLayoutsWhileTheListScrolls() {
        // The shared singleton's map is changed in place, so the finally block removes the added
        // keys for later tests.
        Map<String, List<MusicInfo>> music = ResourceManager.getInstance().getMusicInfo();
        List<MusicInfo> tracks = music.values().iterator().next();
        // Six extra categories reuse the first one's tracks, making the list long enough to scroll
        // rows off screen.
        for (int i = 0; i < 6; i++) {
            music.put("more" + i, tracks);
        }
        try {
            SelectMusicActivity activity = Robolectric.setupActivity(SelectMusicActivity.class);
            ListView list = activity.findViewById(R.id.lv_select_music);
            // Scrolling 600 px down and back recycles row views; the top row must still use the
            // local-music layout with its cover view, not a recycled category row.
            list.scrollListBy(600);
            list.scrollListBy(-600);
            assertEquals(0, list.getFirstVisiblePosition());
            assertNotNull(list.getChildAt(0).findViewById(R.id.sv_select_music_local_cover));
        } finally {
            for (int i = 0; i < 6; i++) {
                music.remove("more" + i);
            }
        }
    }

    @Test
    public void aCoverLeavesTheCentreWhenItsTrackIsNoLongerHighlighted() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // A copy of the first category's tracks, so the adapter never touches the shared list.
        MusicListAdapter adapter = new MusicListAdapter(activity,
                new ArrayList<>(ResourceManager.getInstance().getMusicInfo().values().iterator().next()));
        // The adapter's int overload picks the highlighted position: 0 here, then -1 below for
        // none.
        adapter.notifyDataSetChanged(0);
        View row = adapter.getView(0, null, null);
        ImageView centre = row.findViewById(R.id.iv_select_music_cover_center);
        assertNotNull(centre.getDrawable());
        adapter.notifyDataSetChanged(-1);
        // The same row goes back as convertView, so the recycled view itself must clear the centre
        // cover.
        adapter.getView(0, row, null);
        assertNull(centre.getDrawable());
    }

    @Test
    public void aVideoOverTwoGigabytesIsListed() throws Exception {
        Robolectric.buildContentProvider(CaptureAndEditJobsTest.MediaStoreProvider.class).create("media");
        // The last value, 3000000000, is above Integer.MAX_VALUE (2147483647) and fits only
        // because it is a long; the grid must still list the video.
        videoRows.add(new Object[]{tmp.getRoot() + "/big.mp4", 60000, "big", "big", 3000000000L});
        SelectVideoActivity gallery = Robolectric.setupActivity(SelectVideoActivity.class);
        GridView videos = gallery.findViewById(R.id.select_video_gridview);
        await(() -> videos.getAdapter().getCount() == 1);
    }

    @Test
    public void aMediaStoreWithNoCursorIsToldToTheUser() throws Exception {
        // Registered under the media authority, so the picker's queries reach this provider and
        // get no cursor.
        Robolectric.buildContentProvider(NoMediaStoreProvider.class).create("media");
        Robolectric.setupActivity(SelectVideoActivity.class);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("没有视频文件", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCoverScreenReleasesItsPlayerWithItsSurfaceAndDropsThumbnailsAfterItCloses() throws Exception {
        String video = tmp.newFile("final.mp4").getPath();
        // The temp file is empty; the shadow retriever reports a 4000 ms duration for its path.
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        ActivityController<SelectFrontPage> controller = Robolectric.buildActivity(SelectFrontPage.class,
                new Intent().putExtra("VideoUrl", video)).setup();
        SelectFrontPage cover = controller.get();
        // The user leaves the screen and comes back.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(CaptureAndEditJobsTest.recreateSurface(cover)).getState());
        // recreateSurface hands back the first player, which must have reached END, while the
        // player made for the new surface waits PAUSED.
        assertEquals(ShadowMediaPlayer.State.PAUSED,
                shadowOf((MediaPlayer) ReflectionHelpers.getField(cover, "mPlayer")).getState());

        Handler handler = ReflectionHelpers.getField(cover, "mHandler");
        // Queues a 1x1 thumbnail message that only runs after the screen is destroyed below.
        handler.obtainMessage(SelectFrontPage.MSG_GETAPICTURE, 0, 0,
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)).sendToTarget();
        controller.pause().stop().destroy();
        // Running the queued message after destroy must not throw; no assertion follows.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

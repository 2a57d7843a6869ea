package com.yy.shortvideo.activities;

import static com.yy.shortvideo.activities.HomeFeedTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.yy.shortvideo.R;
import com.yy.shortvideo.entity.VideoInfo;
import com.yy.shortvideo.model.ApplicationManager;
import com.yy.shortvideo.model.SQLiteManager;
import com.yy.shortvideo.services.MyVideoService;
import com.yy.shortvideo.utils.MediaStoreUtil;
import com.yy.shortvideo.view.MenuPopupWindow;
import com.zalsaza.bs2.util.Config;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

import stubs.StoreStandIn;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MyVideosTest {

    /**
     * Built by the test and ended in tearDown, which has no null check, so every test here must
     * assign it.
     */
    private ActivityController<MainActivity> mMain;

    @BeforeClass
    public static void startServers() throws Exception {
        StubServer.start();
    }

    @AfterClass
    public static void stopServers() {
        StubServer.stop();
    }

    @After
    public void tearDown() {
        mMain.pause().stop().destroy();
    }

    @Test
    public void aHandedOverVideoFailsWithoutACoverUploadsOnRetryAndIsDeleted() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final File file = new File(ApplicationManager.getInstance().getPublishFolderName(), "YY_20261215_120000.mp4");
        byte[] clip = "an mp4 clip".getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), clip);
        VideoInfo info = new VideoInfo();
        info.setVid("7");
        info.setTitle("my clip");
        // Cover time in microseconds: 1000000 is one second, the same time at which a frame is
        // registered before the retry.
        info.setFrontPageTime(1000000);
        info.setVideoLocalPath(file.getPath());
        info.setVideoUrl("video_a.mp4");
        info.setFrontPageUrl("img_a.jpg");
        info.setPublishTime("2026-12-15 12:00");
        // The media store entry must exist before the screen starts.
        assertTrue(MediaStoreUtil.addMediaData(app, info));

        // VideoPreviewActivity's hand-over; the service gets each start that the screen makes.
        Intent handOver = new Intent(app, MainActivity.class).putExtra("videoinfo", info).putExtra("showMyVideo", true);
        mMain = Robolectric.buildActivity(MainActivity.class, handOver).setup();
        // Only created, so its starts arrive through serve rather than from the system.
        final MyVideoService service = Robolectric.buildService(MyVideoService.class).create().get();
        // Read again on every await poll below. In the first await, serve leads the && chain so
        // pending starts are handed over before the status checks, and mHandedOver waits for the
        // hand-over's own start.
        final ListView list = (ListView) mMain.get().findViewById(R.id.listView);

        // No cover frame can be read: the upload fails and the row offers a retry. (MainActivity's
        // start and the hand-over both queue the video; the service uploads it once or twice.)
        await(() -> serve(service, app) && mHandedOver && idle(service) && status(file) == VideoInfo.VIDEO_STATUS_UPLOADERROR
                && list.getChildCount() > 1 && row(list, R.id.sv_myvideo_uploading_refresh).isShown());

        ShadowMediaMetadataRetriever.addFrame(file.getPath(), 1000000, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        row(list, R.id.sv_myvideo_uploading_refresh).performClick();
        await(() -> serve(service, app) && status(file) == VideoInfo.VIDEO_STATUS_UPLOADSUCCESS
                && row(list, R.id.btn_share_more) != null);
        VideoInfo stored = SQLiteManager.getInstance().findByLocalPath(file.getPath());
        String name = stored.getVideoUrl().substring("http://www.sample.example/file/".length());
        assertTrue(name.startsWith("video_"));
        assertArrayEquals(clip, StoreStandIn.OBJECTS.get(Config.BUCKET + "/" + name));
        // Fetching the stored URL must give back the same bytes that were uploaded.
        try (InputStream in = new URL(stored.getVideoUrl()).openStream()) {
            assertArrayEquals(clip, in.readAllBytes());
        }
        // The first adapter item must carry the cover URL and publish time now in the database.
        VideoInfo shown = (VideoInfo) list.getAdapter().getItem(0);
        assertEquals(stored.getFrontPageUrl(), shown.getFrontPageUrl());
        assertEquals(stored.getPublishTime(), shown.getPublishTime());

        // Advances the main looper 600 ms so delayed main-thread work runs before the menu click.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        row(list, R.id.btn_share_more).performClick();
        ((MenuPopupWindow) shadowOf(app).getLatestPopupWindow()).getOkButton().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertNull(SQLiteManager.getInstance().findByLocalPath(file.getPath()));
        // The list's adapter wraps another for its header or footer views, so the wrapped count is
        // the number of video rows: zero after the delete.
        assertEquals(0, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
    }

    /**
     * Set once any start carries a Message extra of 0 and never cleared; JUnit makes a new
     * instance for each test.
     */
    private boolean mHandedOver;

    /** Hands the service every start the app has made since; true for await. */
    private boolean serve(MyVideoService service, Application app) {
        // Drains every pending start in order until none remain, passing each to onStartCommand
        // with flags 0 and start id 1. A start without the extra reads as -1, and |= keeps the
        // flag true once a 0 is seen.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            mHandedOver |= intent.getIntExtra("Message", -1) == 0;
            service.onStartCommand(intent, 0, 1);
        }
        return true;
    }

    /** True when the service has no video queued or uploading. */
    private static boolean idle(MyVideoService service) {
        // Reads the service's private mPending by reflection and holds that set's monitor while
        // checking it.
        Set<?> pending = ReflectionHelpers.getField(service, "mPending");
        synchronized (pending) {
            return pending.isEmpty();
        }
    }

    private static int status(File file) {
        return SQLiteManager.getInstance().findByLocalPath(file.getPath()).getStatus();
    }

    private static View row(ListView list, int id) {
        // Looks only in the first visible child; findViewById gives null when that row lacks the
        // view, which the second await's null check relies on.
        return list.getChildAt(0).findViewById(id);
    }
}

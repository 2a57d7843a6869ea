/*
 * Runs the home feed, detail and sharing screens against a stub HTTP server that is started once
 * for the class, into which publish posts videos as the upload service does. WebStandIn is cleared
 * before each test, so only that test's videos are listed. Tests open MainActivity, drive the
 * grid's load-more footer and HomepageFragment's refresh, and use await while background loads
 * post to the main looper. Some tests swap the handler for WebStandIn.HOSTS[0] to fail or delay
 * answers and restore WebStandIn.INSTANCE in finally, so later tests get normal answers.
 */
package com.yy.shortvideo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.yy.shortvideo.R;
import com.yy.shortvideo.entity.VideoInfo;
import com.yy.shortvideo.view.MenuPopupWindow;
import com.yy.shortvideo.view.MyGridView;
import com.zalsaza.bs2.util.Config;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import stubs.StoreStandIn;
import stubs.StubServer;
import stubs.WebStandIn;

@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {

    /**
     * Set by openHome; null if a test fails before opening the home screen.
     */
    private ActivityController<MainActivity> mMain;

    @BeforeClass
    public static void startServers() throws Exception {
        // One server serves every test in the class.
        StubServer.start();
    }

    @AfterClass
    public static void stopServers() {
        StubServer.stop();
    }

    @Before
    public void setUp() {
        // Earlier tests' videos would otherwise appear in this test's feed.
        WebStandIn.INSTANCE.clear();
    }

    @After
    public void tearDown() {
        if (mMain != null) {
            mMain.pause().stop().destroy();
        }
    }

    @Test
    public void gridShowsTenAPageLoadsMoreRefreshesAndShowsTheOverlayWithNoNetwork() throws Exception {
        // Eleven videos: the first page shows 10, newest first, so clip 11 is at index 0.
        for (int i = 1; i <= 11; i++) {
            publish(i);
        }
        final GridView grid = openHome();
        await(() -> grid.getAdapter().getCount() == 10);
        assertEquals("clip 11", ((VideoInfo) grid.getAdapter().getItem(0)).getTitle());

        ((MyGridView) grid).getFootView().performClick();
        await(() -> grid.getAdapter().getCount() == 11);
        assertEquals("clip 1", ((VideoInfo) grid.getAdapter().getItem(10)).getTitle());

        // A refresh reloads from the top, now with 12 videos and clip 12 first.
        publish(12);
        homepage().onRefresh();
        await(() -> grid.getAdapter().getCount() == 12);
        assertEquals("clip 12", ((VideoInfo) grid.getAdapter().getItem(0)).getTitle());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the refresh adds an error view as the last window view.
        shadowOf(cm).setActiveNetworkInfo(null);
        homepage().onRefresh();
        ShadowWindowManagerImpl windows = Shadow.extract(mMain.get().getWindowManager());
        View overlay = windows.getViews().get(windows.getViews().size() - 1);
        assertNotNull(overlay.findViewById(R.id.sv_main_network_error_text));
    }

    @Test
    public void afterAPullDownRefreshEachCellShowsItsOwnCover() throws Exception {
        for (int i = 1; i <= 3; i++) {
            // Cover i is a PNG i pixels wide.
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // Cover i is an i × i PNG, so coverWidths "2 1" means cell 0 shows cover 2 and cell 1
            // shows cover 1.
            ImageIO.write(new BufferedImage(i, i, BufferedImage.TYPE_INT_RGB), "png", png);
            StoreStandIn.OBJECTS.put(Config.BUCKET + "/img_" + i + ".jpg", png.toByteArray());
        }
        publish(1);
        publish(2);
        final MyGridView grid = (MyGridView) openHome();
        await(() -> "2 1".equals(coverWidths(grid)));

        publish(3);
        // The pull gesture moves the grid and lets it go before the refreshed list arrives.
        grid.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        grid.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        homepage().onRefresh();
        // One row of two cells is on screen.
        await(() -> "3 2".equals(coverWidths(grid)));
    }

    /** The widths of the covers that the grid's cells on screen show, in order. */
    private static String coverWidths(GridView grid) {
        // A cell with no drawable yet counts as width 0.
        StringBuilder widths = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            Drawable cover = ((ImageView) grid.getChildAt(i).findViewById(R.id.img_front_home)).getDrawable();
            widths.append(i > 0 ? " " : "").append(cover == null ? 0 : cover.getIntrinsicWidth());
        }
        return widths.toString();
    }

    @Test
    public void aTapOpensTheDetailThatPlaysReportsAndShares() throws Exception {
        publish(1);
        final GridView grid = openHome();
        // The test waits until the cell is laid out as well, because the click below needs the
        // child view.
        await(() -> grid.getAdapter().getCount() == 1 && grid.getChildCount() == 1);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent intent = shadowOf(mMain.get()).getNextStartedActivity();
        VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup().get();
        VideoInfo info = intent.getParcelableExtra("videoinfo");
        // The title shows the user title, "told 1", not "clip 1".
        assertEquals("told 1", ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(info.getPublishTime(), ((TextView) detail.findViewById(R.id.tv_time)).getText().toString());
        assertEquals("http://www.sample.example/file/video_1.mp4",
                shadowOf((VideoView) detail.findViewById(R.id.vv_video_detail)).getVideoURIString());

        // Report, then OK in the popup, answers with a toast.
        detail.findViewById(R.id.img_jubao).performClick();
        ((MenuPopupWindow) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()).getOkButton().performClick();
        assertEquals(detail.getString(R.string.sv_jubao_response), ShadowToast.getTextOfLatestToast());

        shareThrough(detail, R.id.qq_share_item);
        // The QQ share title is the video's title, "clip 1".
        assertEquals("clip 1", ShareSDK.getPlatform(QQ.NAME).getLastShareParams().getTitle());
        shareThrough(detail, R.id.qzone_share_item);
        assertEquals(info.getVideoUrl(), ShareSDK.getPlatform(QZone.NAME).getLastShareParams().getTitleUrl());
        shareThrough(detail, R.id.sina_share_item);
        // The Weibo text carries the video URL.
        assertTrue(WeiboShareSDK.getLastRequest().multiMessage.textObject.text.contains(info.getVideoUrl()));
        WeiboCallbackActivity callback = Robolectric.buildActivity(WeiboCallbackActivity.class,
                shadowOf(detail).getNextStartedActivity()).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(callback.isFinishing());
    }

    @Test
    public void aFailedLoadMoreSaysSoAndAnEmptyAnswerEndsTheRefresh() throws Exception {
        publish(1);
        final GridView grid = openHome();
        await(() -> grid.getAdapter().getCount() == 1);
        final String failed = mMain.get().getString(R.string.sv_mylistview_failed_httpget);
        try {
            // The server answers 500 with one byte, and the load-more shows the failure toast.
            StubServer.register(WebStandIn.HOSTS[0], exchange -> StubServer.send(exchange, 500, "text/plain", new byte[1]));
            ((MyGridView) grid).getFootView().performClick();
            await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));

            // The toast is reset, so the next wait sees a new one.
            ShadowToast.reset();
            // A 200 with an empty body: the refresh shows the same failure text.
            StubServer.register(WebStandIn.HOSTS[0], exchange -> {
                exchange.sendResponseHeaders(200, 0);
                exchange.close();
            });
            homepage().onRefresh();
            await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            StubServer.register(WebStandIn.HOSTS[0], WebStandIn.INSTANCE);
        }
        // Once the normal handler is back, a refresh lists both videos.
        publish(2);
        homepage().onRefresh();
        await(() -> grid.getAdapter().getCount() == 2);
    }

    @Test(timeout = 30000)
    public void aRefreshRightAfterALoadMoreTapShowsTheFreshPagesOnly() throws Exception {
        for (int i = 1; i <= 11; i++) {
            publish(i);
        }
        final GridView grid = openHome();
        await(() -> grid.getAdapter().getCount() == 10);
        publish(12);
        try {
            // Page 0 answers late, so an answer to the stopped load-more would come first.
            StubServer.register(WebStandIn.HOSTS[0], exchange -> {
                if (exchange.getRequestURI().getPath().contains("/list/0/")) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                WebStandIn.INSTANCE.handle(exchange);
            });
            ((MyGridView) grid).getFootView().performClick();
            // Read after the tap and before the refresh, so this is the load-more's own thread.
            Thread loadMore = ReflectionHelpers.getField(homepage(), "mLoadmoreThread");
            homepage().onRefresh();
            // The refresh has ended that thread by the time onRefresh returns.
            assertFalse(loadMore.isAlive());
            await(() -> "clip 12".equals(((VideoInfo) grid.getAdapter().getItem(0)).getTitle()));
            // Only the fresh first page remains: 10 rows, with nothing appended by the load-more.
            assertEquals(10, grid.getAdapter().getCount());
        } finally {
            StubServer.register(WebStandIn.HOSTS[0], WebStandIn.INSTANCE);
        }
    }

    private static void shareThrough(VideoDetailActivity detail, int item) {
        // As in CaptureAndEditJobsTest.click, 600 ms of looper time passes before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        detail.findViewById(R.id.img_share).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
        // Runs the share work posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private GridView openHome() {
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        return (GridView) mMain.get().findViewById(R.id.gridView);
    }

    private HomepageFragment homepage() {
        return (HomepageFragment) mMain.get().getCurrentFragment();
    }

    /** Publishes a video as the upload service does; its user title is "told i". */
    static void publish(int i) throws Exception {
        // Posts a form to the stub server; for i = 3 it sends title "clip 3", user title "told 3",
        // video_3.mp4 and img_3.jpg, 480x480, 3000 ms ('+' is a form-encoded space).
        HttpURLConnection connection = (HttpURLConnection) new URL("http://www.sample.example/video/publish").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("title=clip+" + i + "&userUploadTitle=told+" + i + "&videoUrl=video_" + i + ".mp4&frontPageUrl=img_" + i
                    + ".jpg&width=480&height=480&videoTimeInMills=3000").getBytes(StandardCharsets.UTF_8));
        }
        // Anything but 200 fails the test during its setup.
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 s, half of CaptureAndEditJobsTest's wait.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}

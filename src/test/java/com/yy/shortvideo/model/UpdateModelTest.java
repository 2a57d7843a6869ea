/*
 * Runs the app's update check against a local stub server: a release is published through
 * UpdateStandIn, the app is started through AppModel, and the answer to a version query is read
 * back as the observer's first callback. startApp must come before query, since it starts the
 * update SDK and adds the observer that the answers reach. tearDown removes that observer, and
 * Robolectric's end of the app ends the SDK. The server runs for the whole class, and a test that
 * stops it starts it again.
 */
package com.yy.shortvideo.model;

import static com.yy.shortvideo.activities.HomeFeedTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.yy.androidlib.util.notification.NotificationCenter;
import com.yy.shortvideo.callback.UpdateCallback;
import com.yy.shortvideo.utils.UpdateDialogUtil;
import com.yy.yyappupdate.AppUpdateService;
import com.yy.yyappupdate.log.ULog;
import com.yy.yyappupdate.utility.UpdatePreferences;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.StubServer;
import stubs.UpdateStandIn;

@RunWith(RobolectricTestRunner.class)
public class UpdateModelTest {

    private static final String PRODUCT = "com.yy.shortvideo";
    /**
     * The bytes the stub server serves as the APK; the installer test compares the downloaded file
     * with them.
     */
    private static final byte[] APK = "apk bytes of 1.1.0".getBytes();

    /**
     * Synchronized because the callbacks arrive on the SDK's threads while the test thread reads.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<String>());
    private final UpdateCallback.QueryResult observer = new UpdateCallback.QueryResult() {
        public void onUpdateNoNeed() {
            results.add("noNeed");
        }

        public void onUpdateError() {
            results.add("error");
        }

        public void onUpdateAPkUrl() {
            results.add("apkUrl");
        }

        public void onSnapshot(int svnBuild, String url) {
            results.add("snapshot " + svnBuild + " " + url);
        }
    };

    /**
     * One server for the whole class; tests publish new releases to it instead of restarting it.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    /** Robolectric then ends the app (Application.onTerminate), which ends the update SDK. */
    @After
    public void tearDown() {
        NotificationCenter.INSTANCE.removeObserver(observer);
    }

    @Test
    public void queryTellsObserversIfANewerVersionIsOutOrTheServerIsDown() throws Exception {
        // A 1.1.0 release, build 12, is newer than the app, so the answer is that an APK URL is
        // out.
        UpdateStandIn.release(PRODUCT, UpdateModel.SECRET_KEY, "1.1.0", 12, APK, UpdateStandIn.HOST);
        startApp();
        assertEquals("apkUrl", query());

        // Publishing 1.0.0, build 11, replaces the release; the app is not behind it, so no update
        // is needed.
        UpdateStandIn.release(PRODUCT, UpdateModel.SECRET_KEY, "1.0.0", 11, APK, UpdateStandIn.HOST);
        assertEquals("noNeed", query());

        // With the server down the query ends in the error callback; finally restarts the server
        // so later tests have one even if the assert fails.
        StubServer.stop();
        try {
            assertEquals("error", query());
        } finally {
            StubServer.start();
        }
    }

    @Test
    public void aSnapshotBuildGetsTheSnapshotNoticeInsteadOfTheDialog() throws Exception {
        UpdateStandIn.release(PRODUCT, UpdateModel.SECRET_KEY, "1.1.0", 12, APK, UpdateStandIn.TEST_HOST);
        Application app = RuntimeEnvironment.getApplication();
        // A versionName ending in -SNAPSHOT routes the answer to onSnapshot, with the release's
        // build and its APK URL on the test host, instead of the dialog.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PRODUCT).versionName = "1.0.0-SNAPSHOT";
        startApp();
        assertEquals("snapshot 12 http://test.update.sample.example/apk/com.yy.shortvideo/1.1.0.apk", query());
    }

    @Test
    public void dialogOkDownloadsTheApkFromTheNextUrlAndStartsTheInstaller() throws Exception {
        // Released at two hosts, listed in this order.
        UpdateStandIn.release(PRODUCT, UpdateModel.SECRET_KEY, "1.1.0", 12, APK,
                "down.update.sample.example", UpdateStandIn.HOST);
        startApp();
        assertEquals("apkUrl", query());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UpdateDialogUtil.showUpdateAPKUrl(activity);
        // The first OK confirms the update.
        clickOk();
        // Robolectric's network is mobile data: a second confirm.
        clickOk();

        final Application app = RuntimeEnvironment.getApplication();
        // The download runs off the main thread, so the test waits until the installer activity
        // has been started.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The file the installer opens must hold exactly the served bytes, and the target version
        // is saved for the next start to check.
        assertArrayEquals(APK, Files.readAllBytes(new File(installer.getData().getPath()).toPath()));
        assertEquals("1.1.0", new UpdatePreferences(app).get("pref_target_ver"));
    }

    @Test
    public void aStartOnTheDownloadedVersionReportsTheInstallOnce() throws Exception {
        UpdateStandIn.release(PRODUCT, UpdateModel.SECRET_KEY, "1.0.0", 11, APK, UpdateStandIn.HOST);
        // The saved target version equals the released 1.0.0, as on a start right after installing
        // the download.
        new UpdatePreferences(RuntimeEnvironment.getApplication()).put("pref_target_ver", "1.0.0");
        final int before = UpdateStandIn.reports().size();
        startApp();
        // The start reports the install once, and the report names the product first and the
        // version last.
        await(() -> UpdateStandIn.reports().size() == before + 1);
        assertTrue(UpdateStandIn.reports().get(before).startsWith(PRODUCT + " "));
        assertTrue(UpdateStandIn.reports().get(before).endsWith(" 1.0.0"));

        // unInit and a second start act as the next launch, which must not send the report again.
        AppUpdateService.getInstance().unInit();
        startApp();
        // Tasks run in order, so the report, had one been sent, is in before the answer.
        assertEquals("noNeed", query());
        // Still one report after the restart.
        assertEquals(before + 1, UpdateStandIn.reports().size());
    }

    @Test
    public void sdkLogLinesReachTheLogFileOnceEach() throws Exception {
        startApp();
        // 120 lines pass two 50-line flushes and leave 20 for the exit to write.
        for (int i = 0; i < 120; i++) {
            ULog.i("line %d", i);
        }
        // The app's exit writes the lines below the last 50-line flush before the process ends.
        RuntimeEnvironment.getApplication().onTerminate();

        File log = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "update.log");
        List<String> lines = Files.readAllLines(log.toPath());
        // The SDK's end line comes last, after the lines written at exit.
        assertTrue(lines.get(lines.size() - 1).endsWith("AppUpdateService End----"));
        for (int i = 0; i < 120; i++) {
            int count = 0;
            for (String line : lines) {
                count += line.endsWith(" line " + i) ? 1 : 0;
            }
            // Each line must appear exactly once: neither lost at exit nor written by both a flush
            // and the exit.
            assertEquals("line " + i, 1, count);
        }
        // A new start: Robolectric ends the app once more after the test.
        startApp();
    }

    private void startApp() {
        // Starting the app also starts the update SDK; the observer is added afterwards, and the
        // queries that follow answer to it.
        AppModel.INSTANCE.init(RuntimeEnvironment.getApplication(), "logs");
        NotificationCenter.INSTANCE.addObserver(observer);
    }

    private String query() throws Exception {
        // Clearing first means only an answer to this query is returned.
        results.clear();
        AppModel.INSTANCE.getUpdateModel().queryLatestVersionInfo(true);
        // Waits until any callback lands; only the first one is returned.
        await(() -> !results.isEmpty());
        return results.get(0);
    }

    private static void clickOk() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The click's handlers run on the main looper, so the looper is idled after it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

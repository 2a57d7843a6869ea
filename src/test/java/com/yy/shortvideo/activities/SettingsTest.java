/*
 * Checks the settings screens against the stub server. With no active network the update row
 * toasts. Otherwise it shows the new-version or the no-new-version dialog, depending on what
 * UpdateStandIn last released. Feedback text must reach WebStandIn, and About must show the
 * version and open the service protocol. click advances the main looper 600 ms before each tap,
 * and open builds the next screen from the intent the tap started.
 */
package com.yy.shortvideo.activities;

import static com.yy.shortvideo.activities.HomeFeedTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.yy.shortvideo.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.StubServer;
import stubs.UpdateStandIn;
import stubs.WebStandIn;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Product name under which UpdateStandIn publishes each release.
     */
    private static final String PRODUCT = "com.yy.shortvideo";
    /** UpdateModel's key for the update server. */
    private static final String SECRET_KEY = "shortvideo-update";

    @BeforeClass
    public static void startServers() throws Exception {
        StubServer.start();
    }

    @AfterClass
    public static void stopServers() {
        StubServer.stop();
    }

    @Test
    public void checkUpdateToastsWithNoNetworkElseShowsTheUpdateOrTheNoNewVersionDialog() throws Exception {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) setting.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored after the offline check.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        click(setting, R.id.rl_update);
        assertEquals(setting.getString(R.string.sv_update_no_connection), ShadowToast.getTextOfLatestToast());

        shadowOf(cm).setActiveNetworkInfo(network);
        // Version 1.1.0, code 12, with a one-byte package: above the V1.0.0 the About screen
        // shows, so the update dialog is expected.
        UpdateStandIn.release(PRODUCT, SECRET_KEY, "1.1.0", 12, new byte[1], UpdateStandIn.HOST);
        click(setting, R.id.rl_update);
        // The check answers asynchronously, so wait for a dialog to appear.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(setting.getString(R.string.sv_new_vesion_update), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // 1.0.0 matches the V1.0.0 the About screen shows, so no update is offered.
        UpdateStandIn.release(PRODUCT, SECRET_KEY, "1.0.0", 11, new byte[1], UpdateStandIn.HOST);
        // Clears the last dialog so the await below waits for a new one.
        ShadowAlertDialog.reset();
        click(setting, R.id.rl_update);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(setting.getString(R.string.sv_no_new_vesion), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void feedbackReachesTheServerAndAboutShowsTheVersionAndTheServiceProtocol() throws Exception {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        FeedbackActivity feedback = (FeedbackActivity) open(setting, R.id.rl_setting_feedback, FeedbackActivity.class);
        ((EditText) feedback.findViewById(R.id.et_feedback)).setText("more stickers please");
        click(feedback, R.id.tv_feedback_submit);
        // Waits for the submit to finish the activity before reading its toast.
        await(() -> feedback.isFinishing());
        assertEquals(feedback.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
        assertTrue(WebStandIn.FEEDBACK.contains("more stickers please"));

        AboutUsActivity about = (AboutUsActivity) open(setting, R.id.rl_setting_aboutus, AboutUsActivity.class);
        assertEquals("V1.0.0", ((TextView) about.findViewById(R.id.version_text)).getText().toString());
        ServiceProtocolActivity protocol = (ServiceProtocolActivity) open(about, R.id.service_protocol, ServiceProtocolActivity.class);
        assertTrue(((TextView) protocol.findViewById(R.id.service_protocol_content)).getText().toString().startsWith("服务协议"));
    }

    private static void click(Activity activity, int id) {
        // Advances the main looper 600 ms so delayed work from the previous step runs before the
        // tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        activity.findViewById(id).performClick();
    }

    private static Activity open(Activity from, int id, Class<? extends Activity> type) {
        click(from, id);
        // The tap only records the start; the next screen is built from that recorded intent and
        // brought up here.
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }
}

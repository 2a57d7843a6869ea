/*
 * Covers the app's entry and exit. The splash opens MainActivity on its home tab after two seconds
 * unless back is pressed first. A recreated MainActivity keeps a single current home fragment, and
 * a start within a day keeps the stored update-check date. Two backs within two seconds finish
 * every open activity. Tests that build MainActivity store its controller so tearDown can end it.
 */
package com.yy.shortvideo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.yy.shortvideo.model.AppModel;
import com.yy.shortvideo.utils.SharePreferenceUtil;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Date;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartAndExitTest {

    /**
     * Stays null in tests that never build MainActivity, which tearDown checks for.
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
        // MainActivity keeps its home fragment in a static field: end it as the app would.
        if (mMain != null) {
            mMain.pause().stop().destroy();
        }
    }

    @Test
    public void splashOpensTheHomeTabAfterTwoSecondsUnlessBackCancelsIt() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // 1900 ms is short of two seconds, so nothing has started yet; 100 ms more reaches 2000 ms
        // and MainActivity starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(welcome).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
        // Built from the splash's recorded intent, as the system would.
        mMain = Robolectric.buildActivity(MainActivity.class, next).setup();
        assertTrue(mMain.get().getCurrentFragment() instanceof HomepageFragment);

        WelcomeActivity cancelled = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        cancelled.onBackPressed();
        // Back came at 1000 ms; 2 s more makes 3000 ms, past the 2000 ms mark, so nothing must
        // start because back cancelled the pending start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(cancelled).getNextStartedActivity());
    }

    @Test
    public void aRecreatedMainKeepsOneHomeFragmentAndAStartWithinADayKeepsTheLastQueryDate() throws Exception {
        // Whole seconds, as the date is stored.
        Date thirteenHoursAgo = new Date(System.currentTimeMillis() / 1000 * 1000 - 13 * 3600 * 1000L);
        // Thirteen hours is within a day, so the start must not query and the stored date must
        // stay exactly as written.
        SharePreferenceUtil.updateCheckDate(RuntimeEnvironment.getApplication(), thirteenHoursAgo);
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        // Time for the start's update check, which does not query.
        Thread.sleep(500);
        assertEquals(thirteenHoursAgo, SharePreferenceUtil.getUpdateDate(RuntimeEnvironment.getApplication()));

        mMain.recreate();
        // After recreation exactly one fragment is attached, and it is the one MainActivity
        // reports as current.
        assertEquals(1, mMain.get().getFragmentManager().getFragments().size());
        assertEquals(mMain.get().getFragmentManager().getFragments().get(0), mMain.get().getCurrentFragment());
    }

    @Test
    public void backShowsTheTipAndASecondBackWithinTwoSecondsFinishesEveryActivity() {
        // A second activity open behind MainActivity, which the exit must finish too.
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mMain.get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        // 2100 ms is past the two-second window, so the next back starts over and only shows the
        // tip again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // Cleared so the assertion below sees a toast from the second press.
        ShadowToast.reset();
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(main.isFinishing());
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());

        // 1000 ms is inside the window, so this third press exits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
        assertTrue(setting.isFinishing());
        // A new start: Robolectric ends the app once more after the test.
        AppModel.INSTANCE.getUpdateModel().init(RuntimeEnvironment.getApplication());
    }
}

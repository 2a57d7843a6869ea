/*
 * Tests three helpers. Log always writes to logcat, and writes to a file once Logger has a
 * YYAppender, filtered by level. NotificationCenter passes calls made on an observer proxy to the
 * registered observers on the main looper. TimeUnitComparator orders units by milliseconds per
 * unit. tearDown resets Logger with null so that no appender outlives its temporary folder.
 */
package com.yy.androidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.yy.androidlib.util.logging.Logger;
import com.yy.androidlib.util.logging.YYAppender;
import com.yy.androidlib.util.notification.NotificationCenter;
import com.yy.androidlib.util.prettytime.TimeUnit;
import com.yy.androidlib.util.prettytime.units.TimeUnitComparator;
import com.yy.shortvideo.callback.UpdateCallback;
import com.yy.shortvideo.utils.Log;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggingAndNotificationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        Logger.init(null);
    }

    @Test
    public void logLinesGoToLogcatAndOnceInitialisedToTheFileFromTheLevelUp() throws Exception {
        Log.w("Before", "not in any file");
        // ShadowLog captures logcat lines, so this shows the line reached logcat while no appender
        // existed yet.
        assertEquals("not in any file", ShadowLog.getLogsForTag("Before").get(0).msg);

        YYAppender.LogOptions options = new YYAppender.LogOptions();
        options.logFileName = "logs.txt";
        // With logLevel 2 the asserts below expect the debug line to be left out of the file and
        // the info and error lines kept.
        options.logLevel = 2;
        // The logs folder does not exist yet; reading logs.txt below shows the appender creates
        // it.
        File dir = new File(tmp.getRoot(), "logs");
        Logger.init(new YYAppender(dir.getPath(), options));
        Log.d("Tag", "debug line");
        Log.i("Tag", "info line");
        Log.e("Tag", "error line", new IllegalStateException("boom"));

        String text = new String(Files.readAllBytes(new File(dir, "logs.txt").toPath()));
        assertFalse(text.contains("debug line"));
        assertFalse(text.contains("not in any file"));
        assertTrue(text.contains("I/Tag: info line"));
        assertTrue(text.contains("E/Tag: error line"));
        // The exception's class and message are written to the file along with the error line.
        assertTrue(text.contains("IllegalStateException: boom"));
        // All three lines reach logcat, the debug one included, so the level filter applies only
        // to the file.
        assertEquals(3, ShadowLog.getLogsForTag("Tag").size());
    }

    @Test
    public void observersOfANestedCallbackGetDispatchedCallsOnTheMainThreadUntilRemoved() {
        final List<String> calls = new ArrayList<>();
        UpdateCallback.QueryResult observer = new UpdateCallback.QueryResult() {
            public void onUpdateNoNeed() {
                calls.add("noNeed on main " + (Looper.myLooper() == Looper.getMainLooper()));
            }
            public void onUpdateError() {
            }
            public void onUpdateAPkUrl() {
            }
            public void onSnapshot(int svnBuild, String url) {
            }
        };
        // Registers UpdateCallback with the center before the observer is added and the proxy for
        // its nested QueryResult is asked for.
        NotificationCenter.INSTANCE.addCallbacks(UpdateCallback.class);
        NotificationCenter.INSTANCE.addObserver(observer);
        NotificationCenter.INSTANCE.getObserver(UpdateCallback.QueryResult.class).onUpdateNoNeed();
        // Idling the main looper runs any call the proxy posted there; the recorded text checks
        // that the observer ran on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("noNeed on main true"), calls);

        NotificationCenter.INSTANCE.removeObserver(observer);
        NotificationCenter.INSTANCE.getObserver(UpdateCallback.QueryResult.class).onUpdateNoNeed();
        shadowOf(Looper.getMainLooper()).idle();
        // Still one entry: after removeObserver the proxy's call reaches no one.
        assertEquals(1, calls.size());
    }

    @Test
    public void timeUnitsAreOrderedByTheirMillisPerUnit() {
        // The units go in out of order as a day, a second and a minute, in milliseconds, and the
        // sort must give second, minute, day.
        List<TimeUnit> units = new ArrayList<>(Arrays.asList(unit(86400000L), unit(1000L), unit(60000L)));
        units.sort(new TimeUnitComparator());
        assertEquals(1000L, units.get(0).getMillisPerUnit());
        assertEquals(60000L, units.get(1).getMillisPerUnit());
        assertEquals(86400000L, units.get(2).getMillisPerUnit());
        assertEquals(0, new TimeUnitComparator().compare(unit(5L), unit(5L)));
    }

    private static TimeUnit unit(final long millis) {
        // TimeUnit can be written as a lambda, so getMillisPerUnit is its only abstract method.
        return () -> millis;
    }
}

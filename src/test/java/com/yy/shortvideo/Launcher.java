/*
 * Runs the path from welcome screen to main screen and reports it on standard output instead of
 * asserting. The servers are stopped in a finally, so a failure partway through does not leave
 * them running. print walks the decor view's tree depth first, listing each visible view with its
 * id name and text, two spaces deeper per level.
 */
package com.yy.shortvideo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yy.shortvideo.activities.MainActivity;
import com.yy.shortvideo.activities.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubs.StubServer;

/**
 * The app's start under Robolectric (README: `mvn -B test -Dtest=Launcher`; the normal test run
 * leaves it out): starts the stand-in servers, launches WelcomeActivity, lets the splash's 2 s
 * pass, opens the activity it starts and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        StubServer.start();
        try {
            WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            // idleFor moves Robolectric's clock on by 2 s and runs the main-looper tasks due in
            // that time, so the splash's delayed start fires without a real wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // getNextStartedActivity gives the intent the splash started, whose component names
            // the activity built below.
            Intent next = shadowOf(welcome).getNextStartedActivity();
            System.out.println("splash finished: " + welcome.isFinishing() + ", next: " + next.getComponent().getShortClassName());
            // Building MainActivity with that intent passes it whatever the splash put in the
            // intent.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            // The home feed is fetched by a worker through the main looper: give it a few seconds.
            for (int i = 0; i < 30; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            System.out.println("main screen:");
            print(main.getWindow().getDecorView(), "  ");
        } finally {
            StubServer.stop();
        }
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only positive ids whose top byte is 0x7f, the app's own resource package, are looked up
        // by name; framework and generated ids may have no entry.
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        // Buttons and EditTexts extend TextView, so their text is printed too.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}

/*
 * Exercises StickerManager and StickerView under Robolectric: adding, finding, locking, hiding and
 * releasing sticker views, and mapping screen positions into a 480-wide video. ScreenManager must
 * be initialised with an activity before the manager's ratio is read, since the ratio comes from
 * the screen width. StickerManager is a singleton, so every test ends by releasing it.
 */
package com.yy.shortvideo.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.yy.shortvideo.R;
import com.yy.shortvideo.entity.Sticker;
import com.yy.shortvideo.utils.GifUtil;
import com.yy.shortvideo.view.StickerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StickerManagerTest {

    @After
    public void tearDown() {
        // Clears the singleton's views so the next test starts with none.
        StickerManager.getInstance().release();
    }

    private static StickerView newStickerView(Activity activity, int width) {
        Sticker sticker = new Sticker();
        sticker.setPath("sticker/1/2001");
        sticker.setPngFrameRate(10);
        sticker.setWidth(96);
        sticker.setHeight(96);
        sticker.setX(240);
        sticker.setY(240);
        // The view's rect is a square as wide as the screen; the sticker is 96x96 at 240, 240 in
        // video coordinates.
        return new StickerView(activity, sticker, new Rect(0, 0, width, width));
    }

    @Test
    public void addsFindsLocksHidesShowsAndReleasesStickerViewsInVideoCoordinates() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenManager.getInstance().initOnlyOnce(activity);
        int width = ScreenManager.getInstance().getWidthPixels();
        StickerManager manager = StickerManager.getInstance();
        // The ratio is the video's 480 over the screen width; with a width of 1080 it is about
        // 0.444, so screen x 1080 maps to 480 and 540 maps to 240.
        assertEquals(480.0 / width, manager.getScreenToVideoRatio(), 1e-9);
        assertEquals(480, manager.mapToVideoX(width));
        assertEquals(240, manager.mapToVideoY(width / 2));

        StickerView first = newStickerView(activity, width);
        StickerView second = newStickerView(activity, width);
        // sticker/1/2001 has two PNG frames in the assets.
        assertEquals(2, first.getPngPathList().size());
        manager.addStickerView(first);
        manager.addStickerView(second);
        assertEquals(Arrays.asList(first, second), manager.getAllStickerViews());
        assertSame(second, manager.getStickerView(second.getId()));
        // 240 is the video x the sticker was given, with a tolerance of 1 for rounding through
        // screen pixels.
        assertEquals(240, first.getVideoCenterX(), 1);

        manager.setLock(true);
        assertTrue(first.getIsLocked() && second.getIsLocked());
        manager.hideAllStickerView();
        assertEquals(View.INVISIBLE, second.getVisibility());
        manager.showAllStickersView();
        assertEquals(View.VISIBLE, second.getVisibility());
        first.onStickerPressed();
        // Pressing shows the close button, and deselecting all must hide it again.
        manager.deselectedAllStickerViews();
        assertEquals(View.INVISIBLE, first.findViewById(R.id.button_gif_close).getVisibility());

        manager.removeStickerView(first.getId());
        assertNull(manager.getStickerView(first.getId()));
        assertEquals(Arrays.asList(second), manager.getAllStickerViews());
        manager.release();
        assertTrue(manager.getAllStickerViews().isEmpty());
        // release also empties each view's frame list.
        assertTrue(second.getPngPathList().isEmpty());
    }

    @Test
    public void aPathDragEndsPathModeAndHidesItsCoverAndTurningNeverGivesNaN() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenManager.getInstance().initOnlyOnce(activity);
        StickerView sticker = newStickerView(activity, ScreenManager.getInstance().getWidthPixels());
        View cover = sticker.findViewById(R.id.button_gif_path_cover);
        // Clicking the path button enters path mode and shows the cover.
        sticker.findViewById(R.id.button_gif_path).performClick();
        assertEquals(View.VISIBLE, cover.getVisibility());
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // x is 10 times the action code: DOWN is 0, MOVE is 2 and UP is 1, so the touch goes
            // to 0, then 20, then back to 10.
            sticker.onTouchEvent(sticker, MotionEvent.obtain(0, 0, action, 10 * action, 0, 0));
        }
        // The UP ends path mode: the cover is hidden and the path button shown again.
        assertEquals(View.INVISIBLE, cover.getVisibility());
        assertEquals(View.VISIBLE, sticker.findViewById(R.id.button_gif_path).getVisibility());

        // A finger on the centre, or in line with it, where rounding pushes the cosine past 1.
        assertEquals(0, GifUtil.getAngle(10, 0, 0, 0, 0, 0), 0);
        for (int i = 1; i < 50; i++) {
            // Points at multiples of (0.1, 0.3) and (0.2, 0.6) lie on one line through the centre,
            // where rounding can push the cosine past 1 and acos would return NaN.
            assertFalse(Float.isNaN(GifUtil.getAngle(0, 0, 0.1 * i, 0.3 * i, 0.2 * i, 0.6 * i)));
        }
    }
}

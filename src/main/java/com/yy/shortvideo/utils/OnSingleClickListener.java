/*
 * Debounces clicks per listener instance, so each instance keeps its own last accepted time;
 * subclasses put the action in onClicked.
 */
package com.yy.shortvideo.utils;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that drops a click that comes less than MIN_CLICK_INTERVAL ms after the last
 * accepted one, so that a double tap does not run an action twice.
 */
public abstract class OnSingleClickListener implements View.OnClickListener {

    private static final long MIN_CLICK_INTERVAL = 500;

    /**
     * Starting at -500 lets the first click through, because now + 500 is at least 500 for any
     * uptime. Dropped clicks do not move this value, so clicks at 1000, 1300 and 1600 ms run the
     * action at 1000 and 1600.
     */
    private long mLastClickTime = -MIN_CLICK_INTERVAL;

    public abstract void onClicked(View v);

    @Override
    public final void onClick(View v) {
        long now = SystemClock.uptimeMillis();
        if (now - mLastClickTime >= MIN_CLICK_INTERVAL) {
            mLastClickTime = now;
            onClicked(v);
        }
    }
}

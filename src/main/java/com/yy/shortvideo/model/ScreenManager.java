/*
 * Caches the display's pixel size and density from an Activity and converts between dp and px with
 * that density. Until initOnlyOnce runs, sizes read 0 and the density is 1, so dpToPx returns its
 * input unchanged.
 */
package com.yy.shortvideo.model;

import android.app.Activity;
import android.util.DisplayMetrics;

public class ScreenManager {

    private static final String TAG = "ScreenManager";

    public static final float VIDEO_HEIGHT_WIDTH_RATIO = 1.0f;

    private boolean isInit = false;

    private static ScreenManager mInstance = null;

    private float mDpiRate = 1f;

    private int mWidthPixels;
    private int mHeightPixels;
    private int mHeightWithRatio;

    public static ScreenManager getInstance() {
        if (mInstance == null) {
            mInstance = new ScreenManager();
        }
        return mInstance;
    }
    
    private ScreenManager() {

    }

    /**
     * The video area height is width times VIDEO_HEIGHT_WIDTH_RATIO, so 1080 px wide gives 1080 at
     * ratio 1.0. The width is also passed to StickerManager.
     */
    public void initOnlyOnce(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        mWidthPixels = dm.widthPixels;
        mHeightPixels = dm.heightPixels;
        mDpiRate = dm.density;
        mHeightWithRatio = (int) (mWidthPixels * VIDEO_HEIGHT_WIDTH_RATIO);
        StickerManager.getInstance().setScreenSize(mWidthPixels);
    }

    /**
     * Rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5, which rounds to 28.
     */
    public int dpToPx(int dp) {
        return Math.round(mDpiRate * dp);
    }

    public int pxToDp(int px) {
        return Math.round(px / mDpiRate);
    }

    public int getWidthPixels() {
        return mWidthPixels;
    }

    public int getHeightPixels() {return mHeightPixels;}

    public int getHeightWithRatio() {
        return mHeightWithRatio;
    }
}

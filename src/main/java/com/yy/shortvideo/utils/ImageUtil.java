/*
 * Delegates to BMPUtil.scaleTo, so the result is never the source bitmap itself.
 */
package com.yy.shortvideo.utils;

import android.graphics.Bitmap;

public class ImageUtil {

    /**
     * A new bitmap of exactly width x height (the caller recycles the source).
     */
    public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
        return BMPUtil.scaleTo(bitmap, width, height);
    }
}

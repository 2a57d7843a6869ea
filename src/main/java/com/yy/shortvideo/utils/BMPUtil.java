/*
 * Static helpers that produce bitmaps from assets, a Movie frame, rendered watermark text or a
 * URL, and that rescale bitmaps. The rescaling methods compute a target size and share scaleTo,
 * which guarantees a separate bitmap so callers can recycle the source; ImageUtil reuses it. The
 * loaders log and return null on read failures instead of throwing.
 */
package com.yy.shortvideo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;

import com.yy.shortvideo.filters.watermark.WatermarkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BMPUtil {

    private static final String TAG = "BMPUtil";

    /**
     * Decodes an image from the assets; null when it cannot be read.
     */
    public static Bitmap getBitmapFromAsset(Context context, String path) {
        // try-with-resources closes the asset stream on every path; decodeStream itself returns
        // null for data it cannot decode.
        try (InputStream in = context.getAssets().open(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e(TAG, "cannot read asset " + path, e);
            return null;
        }
    }

    /**
     * Draws the movie's current frame on a new ARGB bitmap of width x height.
     */
    public static Bitmap getGenerateBitmap(Movie movie, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        movie.draw(new Canvas(bitmap), 0, 0);
        return bitmap;
    }

    /**
     * Draws the text with its size, font and colour on a bitmap just large enough for it, and
     * gives that size back through textSize.
     */
    public static Bitmap getGenerateTextBitmap(WatermarkInfo.WatermarkTextInfo textInfo,
                                               WatermarkInfo.WatermarkTextSize textSize) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textInfo.mTextSize);
        paint.setTypeface(textInfo.mTextFont);
        paint.setColor(textInfo.mTextColor);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // Width is the measured advance rounded up; both sizes are at least 1 because createBitmap
        // rejects zero, which an empty text would give.
        int width = Math.max(1, (int) Math.ceil(paint.measureText(textInfo.mWatermarkText)));
        int height = Math.max(1, metrics.bottom - metrics.top);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The baseline goes at -top so the tallest glyph's top lands on row 0: with top -30 and
        // bottom 8 the bitmap is 38 high and the baseline sits at y 30.
        new Canvas(bitmap).drawText(textInfo.mWatermarkText, 0, -metrics.top, paint);
        textSize.mTextWidth = width;
        textSize.mTextHeight = height;
        return bitmap;
    }

    /**
     * Downloads and decodes an image; null on failure.
     */
    public static Bitmap getBitmapFromWeb(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // A 4xx or 5xx answer makes getInputStream throw IOException, so it ends in the null
            // branch too.
            try (InputStream in = conn.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot load " + url, e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Scales the bitmap to fit inside maxWidth x maxHeight, keeping its aspect ratio. The result is
     * always a new bitmap.
     */
    public static Bitmap resizeBmp(Bitmap bitmap, int maxWidth, int maxHeight) {
        // The smaller ratio wins so both sides fit: 1920x1080 into 480x480 gives min(0.25, 0.44) =
        // 0.25 and 480x270; smaller bitmaps are scaled up.
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        return scaleTo(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale));
    }

    /**
     * Scales the bitmap to maxWidth wide, keeping its aspect ratio. The result is always a new
     * bitmap.
     */
    public static Bitmap resizeBmp(Bitmap bitmap, int maxWidth) {
        float scale = (float) maxWidth / bitmap.getWidth();
        // For example, 1920x1080 to width 480 gives scale 0.25 and height 270.
        return scaleTo(bitmap, maxWidth, Math.round(bitmap.getHeight() * scale));
    }

    /**
     * A new width x height copy of the bitmap, even when it has that size already (callers recycle
     * the source).
     */
    static Bitmap scaleTo(Bitmap bitmap, int width, int height) {
        // The max(1, ...) keeps rounded sizes valid: 1000x1 resized to width 100 rounds its height
        // to 0 and gets 1.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, width), Math.max(1, height), true);
        // createScaledBitmap may return the source itself when the size already matches; copying
        // then keeps the result separate.
        return scaled == bitmap ? bitmap.copy(bitmap.getConfig(), false) : scaled;
    }
}

/*
 * Geometry and layout helpers for a recording screen. getAngle measures the signed angle turned
 * around a touched point, going from a benchmark point to a current point: the law of cosines
 * gives its size and isClockwise gives its sign. adjustPreviewSize reads the screen size from the
 * ScreenManager singleton and resizes a preview container's layout params so it fits above a
 * bottom control strip.
 */
package com.yy.shortvideo.utils;

import android.app.Activity;
import android.view.ViewGroup;

import com.yy.shortvideo.model.ScreenManager;

public class GifUtil {

    private static final String TAG = "GifUtil";

    /**
     * 计算旋转度数。
     */
    public static float getAngle(double xBenchmark, double yBenchmark,
                                 double xTouched, double yTouched, double xCurrent, double yCurrent) {
        // a, b and c are the squared sides of the triangle benchmark–touched–current, so the angle
        // at the touched vertex is acos((a²+b²−c²)/(2ab)). For example, touched (0,0), benchmark
        // (1,0) and current (0,1) give a²=1, b²=1, c²=2, cosine 0 and 90 degrees, which the
        // clockwise test below turns into −90.
        double aSquare = (xBenchmark - xTouched) * (xBenchmark - xTouched)
                + (yBenchmark - yTouched) * (yBenchmark - yTouched);
        double bSquare = (xCurrent - xTouched) * (xCurrent - xTouched)
                + (yCurrent - yTouched) * (yCurrent - yTouched);
        double cSquare = (xCurrent - xBenchmark) * (xCurrent - xBenchmark)
                + (yCurrent - yBenchmark) * (yCurrent - yBenchmark);

        // A point on the centre makes no angle, and rounding can push the cosine just past 1.
        if (aSquare == 0 || bSquare == 0) {
            return 0;
        }
        double cosM = Math.min(1.0, Math.max(-1.0,
                (aSquare + bSquare - cSquare) / (2.0 * Math.sqrt(aSquare) * Math.sqrt(bSquare))));
        float angle = (float) (Math.acos(cosM) * 180.0 / Math.PI);
        if (!isClockwise(xBenchmark, yBenchmark, xTouched, yTouched, xCurrent, yCurrent)) {
            angle = -angle;
        }
        return angle;
    }

    /**
     * 判断两向量是否为顺时针
     */
    private static boolean isClockwise(double startX, double startY, double centerX, double centerY,
                                       double endX, double endY) {

        // This is the cross product of (center−start) and (end−start). A zero result, as for
        // collinear points, counts as clockwise, so the angle stays positive.
        double result = ((centerX - startX) * (endY - startY) - (centerY - startY) * (endX - startX));
        return !(result < 0);
    }

    /**
     * 适配录制界面，返回预览的高度。
     */
    public static int adjustPreviewSize(Activity activity, ViewGroup playOutLayout, int bottomPartDp) {
        ScreenManager screenManager = ScreenManager.getInstance();

        int screenWidth = screenManager.getWidthPixels();
        int screenHeight = screenManager.getHeightPixels();

        int controlAreaHeight = screenManager.dpToPx(bottomPartDp);
        int previewHeight = screenHeight - controlAreaHeight;
        float sourceRate = (float) previewHeight / (float) screenWidth;

        ViewGroup.LayoutParams lp = playOutLayout.getLayoutParams();
        // When the space above the control strip is at least as tall, relative to the screen
        // width, as the video ratio, the preview spans the full width. Otherwise the height is
        // capped at that space and the width is cut to keep the ratio, truncated toward zero.
        if (sourceRate >= ScreenManager.VIDEO_HEIGHT_WIDTH_RATIO) {
            lp.height = screenManager.getHeightWithRatio();
            lp.width = screenWidth;
        } else {
            lp.height = previewHeight;
            lp.width = (int) (previewHeight / ScreenManager.VIDEO_HEIGHT_WIDTH_RATIO);
        }
        return lp.height;
    }
}

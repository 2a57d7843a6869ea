/*
 * Plain data describing one watermark. The base class holds its kind, time window and a path flag.
 * Each nested subclass adds the fields of one kind and sets mType in its constructor, so only a
 * plain WatermarkInfo keeps EWatermarkNone. All fields are public and mutable, and none is checked
 * here.
 */
package com.yy.shortvideo.filters.watermark;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;

import java.util.ArrayList;

public class WatermarkInfo {
    /**
     * Default for mEndTimeMs; -1 cannot be a real end time in milliseconds, so it stays apart from
     * any actual window end.
     */
    public static final int DRAW_ALWAYS = -1;
    // 水印类型
    public enum EWatermarkType {
        EWatermarkNone,
        EWatermarkGifImage,
        EWatermarkPngsImage,
        EWatermarkGifBorder,
        EWatermarkPngsBorder,
        EwatermarkText,
    }

    // 水印类型，默认不显示
    public EWatermarkType mType = EWatermarkType.EWatermarkNone;
    // 水印开始时间
    public long mBeginTimeMs = 0;
    // 水印结束时间
    public long mEndTimeMs = DRAW_ALWAYS;
    // 自定义path时,背景是否要一直设置
    public boolean mDrawAlwaysForPath = false;


    /**
     * Holds measured text width and height as whole numbers, both zero until a caller sets them.
     */
    public static class WatermarkTextSize {

        public WatermarkTextSize() {
            mTextWidth = 0;
            mTextHeight = 0;
        }

        public int mTextWidth = 0;
        public int mTextHeight = 0;
    }
    /**
     * The text is null by default, so a caller must set it; size defaults to 20, the font to the
     * default typeface, the color to white.
     */
    public static class WatermarkTextInfo extends WatermarkInfo{

        public WatermarkTextInfo() {
            this.mType = EWatermarkType.EwatermarkText;
        }

        // 初始位置
        public Point mInitPosition = new Point(0, 0);
        // 旋转的角度
        public float mRotateAngle = 0;
        // 水印文字字符串
        public String mWatermarkText = null;
        // 水印文字字体大小
        public float mTextSize = 20f;
        // 水印文字字体
        public Typeface mTextFont = Typeface.DEFAULT;
        // 水印文字颜色
        public int mTextColor = Color.WHITE;
    }

    /**
     * Uses separate horizontal and vertical scale factors; it has two timing fields,
     * mFrameDuration defaulting to 33*2 = 66 ms and mPngFrameInterval defaulting to 40 ms.
     */
    public static class WatermarkPngsStickerInfo extends WatermarkInfo{

        public WatermarkPngsStickerInfo() {
            this.mType = EWatermarkType.EWatermarkPngsImage;
        }

        // 图片缩放比例
        public double mZoomScaleX = 1;
        public double mZoomScaleY = 1;
        // 旋转的角度
        public float mRotateAngle = 0;
        // 播放速度
        public int mFrameDuration = 33*2;
        // 初始位置
        public Point mInitPosition = new Point(0, 0);
        // 移动的路径
        public ArrayList<Point> mWatermarkMovePath = null;
        // png 图片名字列表
        public ArrayList<String> mPngWatermarkArray = null;
        // 播放间隔(ms)
        public long mPngFrameInterval = 40;
    }

    /**
     * Single-image sticker with one scale factor for both axes instead of separate x and y values.
     */
    public static class WatermarkGifStickerInfo extends WatermarkInfo{

        public WatermarkGifStickerInfo() {
            this.mType = EWatermarkType.EWatermarkGifImage;
        }

        // 图片缩放比例
        public double mZoomScale = 1;
        // 旋转的角度
        public float mRotateAngle = 0;
        // 位置
        public Point mInitPosition = new Point(0, 0);
        // 水印图片名字
        public String mWatermarkImageName = null;
        // 移动的路径
        public ArrayList<Point> mWatermarkMovePath = null;
    }


    /**
     * Size and margin default to 0, and the frame name list is null until a caller supplies it.
     */
    public static class WatermarkPngsBorderInfo extends WatermarkInfo{

        public WatermarkPngsBorderInfo() {
            this.mType = EWatermarkType.EWatermarkPngsBorder;
        }

        // 水印边框图片名
        public String mWatermarkBorderName = null;
        // 边框的宽高
        public int mBorderWidth = 0;
        public int mBorderHeight = 0;
        // 边框距屏幕顶点图片距离
        public int mBorderMargin = 0;

        // png 图片名字列表
        public ArrayList<String> mPngBorderArray = null;
        // 播放间隔(ms)
        public long mPngFrameInterval = 40;
    }

    /**
     * Same border fields as the PNG border kind, without the frame list or interval.
     */
    public static class WatermarkGifBorderInfo extends WatermarkInfo{

        public WatermarkGifBorderInfo() {
            this.mType = EWatermarkType.EWatermarkGifBorder;
        }

        // 水印边框图片名
        public String mWatermarkBorderName = null;
        // 边框的宽高
        public int mBorderWidth = 0;
        public int mBorderHeight = 0;
        // 边框距屏幕顶点图片距离
        public int mBorderMargin = 0;
    }
}

/*
 * Singleton that holds watermark descriptions and the frame filters built from them. Callers add
 * or remove WatermarkInfo entries, then buildOnce creates one WatermarkFrameFilter per entry for
 * the given vertex matrix and texture size. Later build calls do nothing until release frees the
 * filters, clears the bitmap cache and allows a rebuild. getInstance, buildOnce and release share
 * one lock; list edits and drawing take none.
 */
package com.yy.shortvideo.filters.watermark;

import com.yy.shortvideo.utils.memoryutils.MemoryCache;

import java.util.ArrayList;

public class WatermarkFilterMangaer {
    private static WatermarkFilterMangaer sInstance = null;
    private static Object mSyncObject = new Object();
    private ArrayList<WatermarkFrameFilter> mWatermarkFilterArray = null;
    private ArrayList<WatermarkInfo> mWatermarkArray = null;
    /**
     * True between buildOnce and release, so edits to the descriptions after a build do not reach
     * the filters until release and a rebuild.
     */
    private boolean mBuildAlready = false;

    // 水印图片缓存
    public MemoryCache watermarkFilterBmpCache = new MemoryCache();


    private WatermarkFilterMangaer() {
        mWatermarkFilterArray = new ArrayList<>();
        mWatermarkArray = new ArrayList<>();
    }

    public static WatermarkFilterMangaer getInstance() {
        synchronized (mSyncObject) {
            if (sInstance == null) {
                sInstance = new WatermarkFilterMangaer();
            }
        }
        return sInstance;
    }


    /**
     * Clears only the descriptions; built filters and cached bitmaps remain until release.
     */
    public void clearAllEffect() {
        mWatermarkArray.clear();
    }

    public ArrayList<WatermarkInfo> getWatermarkInfos() {
        // Returns the live list itself, so changes through it affect the next build.
        return mWatermarkArray;
    }

    public void addWatermarkInfo(WatermarkInfo watermarkInfo) {
        mWatermarkArray.add(watermarkInfo);
    }

    public void removeWatermarkInfo(WatermarkInfo watermarkInfo) {
        mWatermarkArray.remove(watermarkInfo);
    }


    /**
     * Example: three infos give three filters on the first call; a second call returns at once,
     * even with a different matrix or size.
     */
    public void buildOnce(float[] vertexMatrix, int textureWidth, int textureHeight) {
        synchronized (mSyncObject) {
            if (mWatermarkArray != null) {
                if (mBuildAlready) {
                    return;
                }
                mBuildAlready = true;
                for (int index = 0; index < mWatermarkArray.size(); index++) {
                    WatermarkInfo watermarkInfo = mWatermarkArray.get(index);
                    WatermarkFrameFilter watermarkfilter = new WatermarkFrameFilter(
                            vertexMatrix, watermarkInfo, textureWidth, textureHeight);
                    mWatermarkFilterArray.add(watermarkfilter);
                }
            }

        }
    }


    public void release() {
        synchronized (mSyncObject) {
            // The flag is reset inside the lock together with freeing the filters, so the next
            // buildOnce rebuilds from the current descriptions.
            mBuildAlready = false;
            if (mWatermarkFilterArray.size() > 0) {
                for (WatermarkFrameFilter watermarkFilter : mWatermarkFilterArray) {
                    watermarkFilter.releaseFilter();
                }
                mWatermarkFilterArray.clear();
            }
            watermarkFilterBmpCache.clearCache();
        }
    }


    /**
     * Draws in the order the descriptions were added, passing timeMs to each filter; with nothing
     * built it draws nothing.
     */
    public void drawWatermarkFrameFilters(long timeMs) {
        if (mWatermarkFilterArray.size() > 0) {
            for (WatermarkFrameFilter watermarkFilter : mWatermarkFilterArray) {
                watermarkFilter.drawFilter(timeMs);
            }
        }
    }
}

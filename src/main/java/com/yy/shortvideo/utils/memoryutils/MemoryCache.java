package com.yy.shortvideo.utils.memoryutils;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.yy.shortvideo.utils.Log;

public class MemoryCache {
    private static final String TAG = "MemoryCache";
    private LruCache<String, Bitmap> mMemoryCache;
    private int mCacheSizeInBytes;

    public MemoryCache() {
        int iMaxMemory = (int) Runtime.getRuntime().maxMemory();
        // Default budget is a tenth of the heap limit; a 256 MB max heap gives about 25.6 MB of
        // bitmaps.
        mCacheSizeInBytes = iMaxMemory / 10;
        init();
    }

    public MemoryCache(int sizeInBytes) {
        mCacheSizeInBytes = sizeInBytes;
        init();
    }

    private void init() {
        Log.e(TAG, "max memory cache size:" + mCacheSizeInBytes / 1024.0 / 1024.0 + "MB");
        // Capacity and sizeOf both count bytes, so eviction starts once the summed getByteCount of
        // the entries passes mCacheSizeInBytes.
        mMemoryCache = new LruCache<String, Bitmap>(mCacheSizeInBytes) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in bytes rather than number of items
                return bitmap.getByteCount();
            }
        };
    }

    /**
     * Add bitmap to memory cache
     *
     * @param key key of bitmap
     * @param bitmap bitmap to be cached
     */
    public synchronized void addBitmap(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            // A key already present keeps its first bitmap, and a later bitmap under that key is
            // ignored.
            if (mMemoryCache.get(key) == null) {
                mMemoryCache.put(key, bitmap);
            }
        }
    }

    /**
     * Get bitmap from memory cache
     *
     * @param key key of the bitmap, which is also the cache key
     * @return matched bitmap
     */
    public synchronized Bitmap getBitmap(String key) {
        return key == null ? null : mMemoryCache.get(key);
    }

    /**
     * Remove bitmap data from memory cache and recycle the removed bitmap
     *
     * @param key key of the bitmap to remove
     */
    public synchronized void removeBitmap(String key) {
        if (key != null) {
            if (mMemoryCache != null) {
                Bitmap bm = mMemoryCache.remove(key);
                if (bm != null) {
                    // The removed bitmap is recycled, so no caller may keep drawing a bitmap it
                    // fetched earlier under this key.
                    bm.recycle();
                }
            }
        }
    }

    public void release() {
        if (mMemoryCache != null) {
            if (mMemoryCache.size() > 0) {
                mMemoryCache.evictAll();
            }
            // After this only removeBitmap, clearCache and release check for the cleared cache.
            mMemoryCache = null;
        }
    }

    public void clearCache() {
        if (mMemoryCache != null && mMemoryCache.size() > 0) {
            mMemoryCache.evictAll();
        }
    }
}

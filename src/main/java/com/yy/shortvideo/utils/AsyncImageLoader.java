/*
 * Loads images by URL on background threads through a two-level cache: an in-memory bitmap cache
 * checked first on the calling thread, then a size-bounded disk LRU cache keyed by an MD5 hash of
 * the URL, and finally a network download that is downscaled and written to disk as WEBP. Each
 * miss starts its own BitmapWorkerTask thread, which registers itself in mTaskCollection under
 * mTaskLock so cancelAllTasks can interrupt it, and posts the result to the target ImageView
 * through mHandler. release closes both caches, and later loads skip them because each cache
 * access checks for null.
 */
package com.yy.shortvideo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import com.yy.shortvideo.model.ApplicationManager;
import com.yy.shortvideo.utils.memoryutils.MemoryCache;
import com.jakewharton.disklrucache.DiskLruCache;
import com.yy.shortvideo.utils.memoryutils.diskcache.Util;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

public class AsyncImageLoader {

    private static final String TAG = "ThreadImageLoader";

    /**
     * 下载图片的临时存储空间
     */
    private MemoryCache mBmpMemoryCache;
    /**
     * Null when opening failed or after release; workers then download without caching to disk.
     */
    private DiskLruCache mDiskLruCache;
    /**
     * Created in the constructor, so it posts to the constructing thread's Looper; construct on
     * the UI thread so the posted setImageBitmap calls run there.
     */
    private Handler mHandler;
    private int mMaxBitmapWidth;
    private int mMaxBitmapHeight;
    /**
     * Guards mTaskCollection, which worker threads add to and remove from while cancelAllTasks
     * iterates it.
     */
    private Object mTaskLock = new Object();
    /**
     * 记录所有正在下载或等待下载的任务。
     */
    private Set<Thread> mTaskCollection;

    private static final int DOWNLOAD_BMP_WIDTH_LIMIT = 240;
    private static final int DOWNLOAD_BMP_HEIGHT_LIMIT = 240;

    public AsyncImageLoader(Context context) {
        // -1 selects MemoryCache's default size; bitmaps larger than 240 on either side are
        // downscaled.
        this(context, -1, DOWNLOAD_BMP_WIDTH_LIMIT, DOWNLOAD_BMP_HEIGHT_LIMIT);
    }

    /**
     * Interrupts running workers first, then closes the disk cache and frees the memory cache;
     * close errors are ignored so the disk cache reference is dropped regardless.
     */
    public void release() {
        cancelAllTasks();
        if (mDiskLruCache != null) {
            try {
                mDiskLruCache.close();
            } catch (Exception ex) {

            }
            mDiskLruCache = null;
        }
        if (mBmpMemoryCache != null) {
            mBmpMemoryCache.release();
            mBmpMemoryCache = null;
        }
    }

    public AsyncImageLoader(Context context, int memoryCacheSizeInBytes, int maxBitmapWidth, int maxBitmapHeight) {
        // The size's sign selects the memory cache mode: negative uses the default, positive a
        // given byte budget, and 0 disables it, so every lookup misses and each load goes to disk
        // or network.
        if (memoryCacheSizeInBytes < 0) {
            // use the default value set inside the implement
            mBmpMemoryCache = new MemoryCache();
        } else if (memoryCacheSizeInBytes > 0){
            mBmpMemoryCache = new MemoryCache(memoryCacheSizeInBytes);
        } else {
            mBmpMemoryCache = null;
        }

        mHandler = new Handler();
        mMaxBitmapWidth = maxBitmapWidth;
        mMaxBitmapHeight = maxBitmapHeight;

        mTaskCollection = new HashSet<Thread>();

        File cacheDir = ApplicationManager.getInstance().getDiskCacheDir(context, "thumb");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        Log.e(TAG, "cache dir:"+cacheDir.toString());

        //Initialize disk cache
        try {
            // One value per entry, capped at 50 * 1024 * 1024 = 52,428,800 bytes; passing the app
            // version as the cache version makes DiskLruCache discard entries written under
            // another app version.
            mDiskLruCache = DiskLruCache.open(cacheDir, ApplicationManager.getInstance().getAppVersion(context), 1, 50*1024*1024);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to open disk cache", ex);
            mDiskLruCache = null;
        }
    }

    public void loadBitmapInThreadTask(String url, ImageView view) {
        if (view == null) {
            return;
        }

        // A null or empty URL clears the view rather than leaving a stale image.
        if (url == null || "".equals(url)) {
            view.setImageBitmap(null);
            return;
        }

        final ImageView imageView = view;
        Bitmap bitmap = null;
        if (mBmpMemoryCache != null) {
            bitmap = mBmpMemoryCache.getBitmap(url);
        }

        if (bitmap != null) {
            final Bitmap bmp = bitmap;
            // Even a memory hit is applied through the handler, so the view is updated in a later
            // message on the handler's thread rather than inside this call.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageBitmap(bmp);
                }
            });
        } else {
            // No deduplication: two calls for the same URL start two threads, and the editor
            // handling in run copes with both reaching the disk cache.
            BitmapWorkerTask worker = new BitmapWorkerTask(url, view);
            worker.start();
        }
    }

    public void loadBitmapToCache(String url) {
        // Fills the caches without a view, for example to prefetch; the result is reachable later
        // through getBitmapFromCache or loadBitmapFromCache once it is in memory.
        BitmapWorkerTask worker = new BitmapWorkerTask(url);
        worker.start();
    }

    public Bitmap getBitmapFromCache(String url) {
        Bitmap bitmap = null;
        // Memory only: a disk-only entry returns null and no load is started.
        if (mBmpMemoryCache != null) {
            bitmap = mBmpMemoryCache.getBitmap(url);
        }

        return bitmap;
    }

    /**
     * 如果缓存中存在图片则设置到imageView上，否者设置默认图片
     * @param view
     * @param url
     * @param defImgId
     */
    public void loadBitmapFromCache(ImageView view, String url, int defImgId) {
        // Synchronous, memory-only counterpart of loadBitmapInThreadTask that sets the view on the
        // calling thread.
        if (view == null) {
            return;
        }

        Bitmap bitmap = null;
        if (mBmpMemoryCache != null) {
            bitmap = mBmpMemoryCache.getBitmap(url);
        }

        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else {
            // Only positive resource ids count as a default; 0 or less clears the view.
            if (defImgId > 0) {
                view.setImageResource(defImgId);
            } else {
                view.setImageBitmap(null);
            }
        }
    }

    public void cancelAllTasks() {
        // Only threads that have already entered run are in the set. The worker itself tests the
        // flag once, after loading, and then drops its result without caching or displaying it.
        synchronized (mTaskLock) {
            if (mTaskCollection != null) {
                for (Thread task : mTaskCollection) {
                    if (task != null) {
                        try {
                            if (task.isAlive()) {
                                task.interrupt();
                            }
                        } catch (Exception ex) {

                        }
                    }
                }
            }
        }
    }

    /**
     * A hashing method that changes a string (like a URL) into a hash suitable for using as a disk filename.
     *
     * @param key The key used to store the file
     * @return A unique, disk-friendly identifier
     */
    public String hashKeyForDisk(String key) {
        String cacheKey;
        try {
            // Produces 32 lowercase hex characters from the 16-byte digest; if MD5 is unavailable
            // it falls back to the decimal String.hashCode, which can collide across URLs.
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(key.getBytes());
            cacheKey = bytesToHexString(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            cacheKey = String.valueOf(key.hashCode());
        }
        return cacheKey;
    }

    //ToDo:提出到工具类
    private String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns a signed byte into 0..255, e.g. -1 becomes 255 and gives
            // "ff"; a value like 0x0a gives "a" and is padded to "0a" below.
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    /**
     * One thread per load; the view is held weakly so a pending download doesn't keep a discarded
     * ImageView reachable.
     */
    class BitmapWorkerTask extends Thread {
        private final WeakReference<ImageView> mImageViewReference;
        private String mUrl;

        public BitmapWorkerTask(String url, ImageView view) {
            mImageViewReference = new WeakReference<ImageView>(view);
            mUrl = url;
        }

        public BitmapWorkerTask(String url) {
            // A null reference marks a cache-only task that never touches a view.
            mImageViewReference = null;
            mUrl = url;
        }

        @Override
        public void run() {
            synchronized (mTaskLock) {
                mTaskCollection.add(this);
            }
            Bitmap bitmap = null;
            // Single-pass loop; it exists only so break can leave the disk branch.
            for (int i=0; i<1; i++) {
                if (mDiskLruCache != null) {
                    FileInputStream fileInputStream = null;
                    FileDescriptor fileDescriptor = null;
                    try {
                        String key = hashKeyForDisk(mUrl);

                        // Verify existence
                        DiskLruCache.Snapshot snapShot = mDiskLruCache.get(key);
                        if (snapShot == null) {
                            // Editor will be null if they are already editing this entry; the
                            // image is loaded all the same, as this task's view waits for it too.
                            final DiskLruCache.Editor editor = mDiskLruCache.edit(key);
                            bitmap = loadImage(mUrl);
                            // If the re-read below finds no snapshot, the downloaded bitmap stays
                            // as the result.
                            if (editor != null) {
                                if (bitmap == null) {
                                    editor.abort();
                                } else {
                                    // Write bitmap to file
                                    try {
                                        final OutputStream outputStream = editor.newOutputStream(0);
                                        // WEBP at quality 100; a failed write aborts the edit so
                                        // no partial entry is committed.
                                        bitmap.compress(Bitmap.CompressFormat.WEBP, 100, outputStream);
                                        editor.commit();
                                    } catch (Exception e) {
                                        editor.abort();
                                    }
                                }
                            }

                            // Re-read so the returned bitmap is decoded from the committed disk
                            // file rather than taken from the download.
                            snapShot = mDiskLruCache.get(key);
                        }

                        if (snapShot != null) {
                            // The cast requires the snapshot stream to be a FileInputStream; any
                            // other type throws here and the catch below yields a null bitmap.
                            fileInputStream = (FileInputStream) snapShot.getInputStream(0);
                            fileDescriptor = fileInputStream.getFD();
                        }

                        if (fileDescriptor != null) {
                            bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                        }
                    } catch (Exception e) {
                        // Any disk or decode failure discards even a bitmap that was already
                        // downloaded.
                        bitmap = null;
                        Log.e(TAG, "Failed to load bitmap from disk:", e);
                    } finally {
                        if (fileInputStream != null) {
                            Util.closeQuietly(fileInputStream);
                        }
                    }

                    if (fileDescriptor != null) {
                        break;
                    }
                } else {
                    bitmap = loadImage(mUrl);
                }
            }

            // interrupted() also clears the flag; a cancelled task removes itself and exits
            // without caching or posting.
            if (Thread.interrupted()) {
                synchronized (mTaskLock) {
                    mTaskCollection.remove(this);
                }
                return;
            }

            if (mBmpMemoryCache != null && bitmap != null) {
                mBmpMemoryCache.addBitmap(mUrl, bitmap);
            }

            if (mImageViewReference != null && bitmap != null) {
                final Bitmap bmp = bitmap;
                // The weak reference may already be cleared, in which case the bitmap is only
                // cached.
                final ImageView imageView = mImageViewReference.get();
                if (imageView != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bmp);
                        }
                    });
                }
            }

            synchronized (mTaskLock) {
                mTaskCollection.remove(this);
            }
        }

        private Bitmap loadImage(String url) {
            Bitmap bitmap = BMPUtil.getBitmapFromWeb(mUrl);
            // Downscales when either side exceeds its limit, e.g. 480x200 against 240x240 goes to
            // resizeBmp because 480 > 240.
            if (bitmap != null && (bitmap.getWidth() > mMaxBitmapWidth || bitmap.getHeight() > mMaxBitmapHeight)) {
                bitmap = BMPUtil.resizeBmp(bitmap, mMaxBitmapWidth, mMaxBitmapHeight);
            }

            return bitmap;
        }
    }
}

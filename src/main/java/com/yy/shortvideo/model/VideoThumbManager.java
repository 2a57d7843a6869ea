/*
 * Reads frames with MediaMetadataRetriever on one background thread and hands each bitmap to the
 * caller's Handler as a message, so the Handler's thread receives the bitmaps. release sets a
 * volatile stop flag, which the loop and both posting points check, and then joins the thread.
 */
package com.yy.shortvideo.model;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;

import com.yy.shortvideo.utils.ImageUtil;
import com.yy.shortvideo.utils.Log;

/**
 * Takes thumbnails of a video on a worker thread: count frames evenly spaced over the video,
 * posted one by one as MSG_GETAPICTURE (arg1 = slot), then the frame at the selected time as
 * MSG_GETBIGPICTURE.
 */
public class VideoThumbManager {

    private static final String TAG = "VideoThumbManager";

    public static final int MSG_GETAPICTURE = 0;
    public static final int MSG_GETBIGPICTURE = 1;

    private Thread mThread;

    /**
     * Volatile so the worker sees release()'s write without locking.
     */
    private volatile boolean mExit = false;

    /**
     * Times are in ms from startMs; the thumbnails are sizePx square.
     */
    public void getBitmapsFromVideo(final Handler handler, final long startMs, final String videoUrl,
                                    final long durationMs, final int selectedMs, final int count,
                                    final int sizePx) {
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(videoUrl);
                    // Even spacing: a 10000 ms video with count 10 gives step 1000 and frames at
                    // startMs, +1000, ... +9000; count 0 skips the loop and avoids dividing by
                    // zero.
                    long step = count > 0 ? durationMs / count : 0;
                    for (int i = 0; i < count && !mExit; i++) {
                        // getFrameAtTime takes microseconds, hence the *1000; OPTION_CLOSEST_SYNC
                        // returns the nearest sync frame, which is quick but may differ from the
                        // exact time.
                        Bitmap frame = retriever.getFrameAtTime((startMs + i * step) * 1000,
                                MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        if (frame != null && !mExit) {
                            Bitmap thumb = ImageUtil.zoomBitmap(frame, sizePx, sizePx);
                            // zoomBitmap always returns a new bitmap, so the full frame can be
                            // recycled here.
                            frame.recycle();
                            handler.obtainMessage(MSG_GETAPICTURE, i, 0, thumb).sendToTarget();
                        }
                    }
                    // Taken even when count is 0, and posted at full size, not scaled.
                    Bitmap big = retriever.getFrameAtTime((startMs + selectedMs) * 1000L,
                            MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    if (big != null && !mExit) {
                        handler.obtainMessage(MSG_GETBIGPICTURE, big).sendToTarget();
                    }
                } catch (RuntimeException e) {
                    Log.e(TAG, "Failed to read frames of " + videoUrl, e);
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to release the retriever", e);
                    }
                }
            }
        });
        mThread.start();
    }

    /**
     * Stops the worker; no message is posted after it returns.
     */
    public void release() {
        mExit = true;
        if (mThread != null) {
            try {
                // Waits for the worker, which may take as long as the frame read in progress.
                mThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mThread = null;
        }
    }
}

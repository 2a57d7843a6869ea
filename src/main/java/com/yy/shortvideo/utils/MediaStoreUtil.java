/*
 * Keeps the app's own video records in step with files on disk, with the SQLiteManager database
 * and with the system MediaStore. add, update and delete first check that the file exists or act
 * on it, and all three lock on the class, so they run one at a time. getMyVideoList reads the
 * stored records, keeps those whose file still exists and refreshes each one's size and duration
 * from the file's metadata.
 */
package com.yy.shortvideo.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;

import com.yy.shortvideo.entity.VideoInfo;
import com.yy.shortvideo.model.SQLiteManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreUtil {

    private static final String TAG = "MyVideoUtil";

    /**
     * Asks the system scanner to index one path with no MIME type hint. If the file is missing,
     * only a log line is written and the callback is never invoked, so a caller waiting on it gets
     * no completion.
     */
    public static void mediaScan(Context context, String absPath,
                                 MediaScannerConnection.OnScanCompletedListener callBack) {
        File file = new File(absPath);
        if (!file.exists()) {
            Log.i(TAG, "file does not exist:" + absPath);
        } else {
            MediaScannerConnection.scanFile(context, new String[]{absPath}, null, callBack);
        }
    }

    /**
     * A missing file skips the database update, and the only sign of that is an error log line.
     */
    public synchronized static void updateMediaData(Context context, VideoInfo video) {
        File file = new File(video.getVideoLocalPath());
        if (!file.exists()) {
            Log.e(TAG, "file does not exist:" + video.getVideoLocalPath());
        } else {
            SQLiteManager.getInstance().updata(video);
        }
    }

    /**
     * Returns false when the file is missing or when SQLiteManager.add reports failure.
     */
    public synchronized static boolean addMediaData(Context context, VideoInfo video) {
        boolean success = false;
        File file = new File(video.getVideoLocalPath());
        if (!file.exists()) {
            Log.e(TAG, "file does not exist:" + video.getVideoLocalPath());
        } else {
            success = SQLiteManager.getInstance().add(video);
        }

        return success;
    }

    /**
     * Removes the database record by path, then the MediaStore row whose _id equals the video's
     * vid, then the file itself. Any exception is logged and swallowed, so the steps after the
     * failing one do not run, and the caller cannot tell.
     */
    public synchronized static void deleteMediaData(Context context, VideoInfo videoInfo) {
        try {
            SQLiteManager.getInstance().delete(videoInfo.getVideoLocalPath());
            ContentResolver contentResolver = context.getContentResolver();
            String where = "_id=?";
            String[] whereArgs = new String[]{String.valueOf(videoInfo.getVid())};
            contentResolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, where, whereArgs);
            SQLiteManager.getInstance().delete(videoInfo.getVideoLocalPath());

            // delete video file
            File file = new File(videoInfo.getVideoLocalPath());
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to delete video", e);
        }
    }

    /**
     * Records with a null path or a missing file are left out of the result but stay in the
     * database.
     */
    public static ArrayList<VideoInfo> getMyVideoList(Context context) {
        ArrayList<VideoInfo> videoInfos = new ArrayList<>();

        // 从SQLite拿
        List<VideoInfo> storedVideos = SQLiteManager.getInstance().findAll();
        for (VideoInfo info : storedVideos) {
            String filePath = info.getVideoLocalPath();
            if (filePath != null) {
                File f = new File(filePath);
                if (f.exists()) {
                    updateVideoSizeDuration(info);
                    videoInfos.add(info);
                }
            }
        }
        return videoInfos;
    }

    /**
     * The retriever is released in the finally block even when setDataSource throws. If a metadata
     * key is absent, Integer.valueOf(null) throws and the exception is caught. Any field already
     * set before that point, such as the duration, keeps its new value.
     */
    public static void updateVideoSizeDuration(VideoInfo videoInfo) {
        if (videoInfo != null) {
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                String time, width, height;
                try {
                    retriever.setDataSource(videoInfo.getVideoLocalPath());
                    time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                } finally {
                    retriever.release();
                }
                videoInfo.setDuration(Integer.valueOf(time));
                videoInfo.setWidth(Integer.valueOf(width));
                videoInfo.setHeight(Integer.valueOf(height));
            } catch (Exception e) {
                Log.e(TAG, "Failed to get video size/duration:", e);
            }
        }
    }

}

/*
 * Joins video or audio clips and muxes a video track with an audio track by calling native FFMpeg
 * routines that return 0 on success. All outputs go to fixed paths in the app temp folder, so each
 * call replaces the file from the previous call. The class also reads video thumbnails and
 * durations through the Android media APIs.
 */
package com.yy.shortvideo.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;

import com.yy.shortvideo.ffmpeg.FFMpeg;
import com.yy.shortvideo.model.ApplicationManager;

import java.io.File;
import java.util.List;

public class VideoAudioUtil {

    private static final String TAG = "VideoAudioUtil";

    /**
     * These paths are built when the class first loads, so ApplicationManager must already know
     * its temp folder by then.
     */
    public static final String MERGED_FILE = ApplicationManager.getInstance().getTempFolder() + File.separator  + "output.mp4";
    public static final String MERGED_MP3_FILE = ApplicationManager.getInstance().getTempFolder() + File.separator  + "output.aac";
    public static final String TEMP_VIDEO_FILE = ApplicationManager.getInstance().getTempFolder() + File.separator  + "temp_video.mp4";
    public static final String TEMP_AUDIO_FILE = ApplicationManager.getInstance().getTempFolder() + File.separator  + "temp_audio.aac";
    public static final String TEMP_LOCAL_AUDIO_FILE = ApplicationManager.getInstance().getTempFolder() + File.separator  + "temp_local_audio.aac";
    public static final String MUTE_MUSIC_FILE = "music/mute3seconds.mp3" ;

    public static final String MUX_FILE = ApplicationManager.getInstance().getTempFolder() + File.separator  + "final.mp4";

    /**
     * Returns MUX_FILE when ffmpegMuxAV returns 0, and null for any other code.
     */
    public static String muxVideoAudioFiles(String videoFile, String audioFile){
        int ret = FFMpeg.ffmpegMuxAV(videoFile, audioFile, MUX_FILE);
        if (0 != ret) {
            return null;
        }else {
            return MUX_FILE;
        }
    }

    public static String mergeVideoFiles(List<String> videoFiles){
        String mergedVideoFile = null;
        if(videoFiles == null || videoFiles.isEmpty()){
            return null;
        }

        // A single clip needs no concatenation, so it is copied to MERGED_FILE; if the copy fails,
        // the result stays null.
        if(videoFiles.size() == 1){
            if(FilePathUtil.copyFile(videoFiles.get(0), MERGED_FILE, true)){
                mergedVideoFile = MERGED_FILE;
            }
        }else{
            mergedVideoFile = mergeFFMpegAudioOrVideoFiles(videoFiles, true);
        }

        return mergedVideoFile;
    }

    /**
     * Folds the files together one pair at a time. For files A, B and C, it concatenates A and B
     * into the temp file and copies that to the merged file, then concatenates the merged file
     * with C. Returns null for null or empty input, for a failed single-file copy, or when any
     * ffmpeg step returns a non-zero code.
     */
    public static String mergeFFMpegAudioOrVideoFiles(List<String> files, boolean isVideo){

        String mergedFile = isVideo ? MERGED_FILE : MERGED_MP3_FILE;
        if (files == null || files.isEmpty()) {
            return null;
        }

        if (files.size() == 1) {
            if (FilePathUtil.copyFile(files.get(0), mergedFile, true)) {
                return mergedFile;
            } else {
                return null;
            }
        }

        String firstpart = files.get(0);
        int isVideoFlag = isVideo ? 1 : 0;
        String tempFile;
        if (isVideo) {
            tempFile = TEMP_VIDEO_FILE;
        }else {
            tempFile = TEMP_AUDIO_FILE;
        }

        for(int i = 1; i < files.size(); i++) {
            String secondpart = files.get(i);
            // Output goes to a separate temp file because, from the second pass on, the merged
            // file is itself an input.
            int ret = FFMpeg.ffmpegConcatAV(firstpart, secondpart, tempFile, isVideoFlag);
            if (0 != ret) {
                return null;
            }

            FilePathUtil.copyFile(tempFile, mergedFile, true);
            firstpart = mergedFile;
        }

        return mergedFile;
    }

    public static Bitmap getVideoThumbnail(String videoPath, int width, int height,
                                           int kind) {
        Bitmap bitmap = null;
        Bitmap videobitmap = ThumbnailUtils.createVideoThumbnail(videoPath, kind);
        // OPTIONS_RECYCLE_INPUT lets extractThumbnail recycle the full-size frame after scaling it
        // to width by height.
        bitmap = ThumbnailUtils.extractThumbnail(videobitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

        return bitmap;
    }

    /**
     * Returns the duration in milliseconds from the file metadata, or 0 if any step throws,
     * including when the key is missing and Integer.valueOf receives null.
     */
    public static int getVideoDuration(String videoFilePath){

        int duration = 0;
        MediaMetadataRetriever retr;
        try {
            retr = new MediaMetadataRetriever();
            retr.setDataSource(videoFilePath);
            String time = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retr.release();
            duration = Integer.valueOf(time);
        }catch (Exception e){
            Log.e(TAG, "Failed to get video duration:"+e.getMessage());
        }
        return duration;
    }
}

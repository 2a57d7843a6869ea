/*
 * Process-wide singleton that wraps a native ffmpeg library and copies bundled .png assets onto
 * storage. The static initializer loads the library when the class is initialized. The native
 * methods are static, so they can be called without getInstance. init() only records whether
 * os.arch names an armv7 CPU, which isCpuSupported then reports. duplicateAssets walks an asset
 * directory tree, creating a matching folder under the app folder's Assets directory for each
 * level and copying each .png into it; the root folder and the AssetManager it reads with are kept
 * in fields that are set along the way.
 */
package com.yy.shortvideo.ffmpeg;

import android.content.Context;
import android.content.res.AssetManager;

import com.yy.shortvideo.ShortVideoApplication;
import com.yy.shortvideo.model.ApplicationManager;
import com.yy.shortvideo.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class FFMpeg {
    private static final String TAG = "FFMpeg";
    private Context context;
    private static FFMpeg instance = null;
    private Object mLock = new Object();
    /**
     * Static and starts as true; checkCpu can only turn it false and nothing turns it back.
     */
    private static boolean mIsCPUSupported = true;
    /**
     * Maps each asset directory path passed to initAssetsStoragePath to its storage folder; a
     * repeated path overwrites the earlier entry.
     */
    private Map<String, String> pathMapping = new HashMap<String, String>();
    private boolean mStartCopy = false;
    private Object mSyncObject = new Object();
    /**
     * Set on every initAssetsStoragePath call, and read by duplicateAssets to build destination
     * file paths.
     */
    private String commonPath;


    private FFMpeg() {
        context = ShortVideoApplication.getContext();
    }

    /**
     * Creates the instance on the first call; later calls return the same object.
     */
    public static FFMpeg getInstance() {
        if (instance == null) {
            instance = new FFMpeg();
        }
        return instance;
    }

    public void init() {
        checkCpu();
    }

    private void checkCpu() {
        // For example, an os.arch of "armv7l" leaves support on, while "aarch64" or "x86" turns it
        // off.
        if (!System.getProperty("os.arch").contains("armv7")) {
            mIsCPUSupported = false;
        }
    }

    public boolean isCpuSupported() {
        return mIsCPUSupported;
    }

    /**
     * Implemented in the library loaded by the static block; each call goes straight to native
     * code with its arguments as given.
     */
    public static native int ffmpegMuxAV(String video_path, String audio_path, String outputfile);

    public static native int ffmpegConcatAV(String first_path, String second_path,
                                            String output_path, int is_video);

    public static native int ffmpegExtendAudio(String audio_path, int duration,
                                               String outputfile);

    public static native int ffmpegTrancodeAac(String video_path, String audio_path);


    public static native int ffmpegEncodeInit(String filename, int width, int height, int bitrate, int frame_rate, int codec_id);
    /**
     * Takes end_of_stream as an int flag rather than a boolean, and takes pts as an int.
     */
    public static native int ffmpegEncodeAFrame(int end_of_stream, int read_pos, byte[] buffer, int pts);
    public static native void ffmpegEncodeClose();
    public static native int ffmpegEncodeReadBmpPixels(Object obj, int width, int height);


    /**
     * Set by getAssetsList and later used by duplicateAssets to open files, so a listing must
     * happen before any file is opened.
     */
    private AssetManager assetManager = null;

    /**
     * Returns null if listing throws IOException or no AssetManager is available; the exception is
     * only printed.
     */
    private String[] getAssetsList(String directory) {
        String[] tempAssets = null;
        try {
            assetManager = context.getAssets();
            if (assetManager != null) {
                tempAssets = assetManager.list(directory);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tempAssets;
    }

    /**
     * Records the destination for dirName and creates that folder; errors are only logged.
     */
    private void initAssetsStoragePath(String dirName) {
        try {
            String storagePath;
            // Rebuilt on every call from the application folder, so each level shares one Assets
            // root; for example, dirName "filters/sub" maps to the app folder's
            // Assets/filters/sub.
            commonPath = ApplicationManager.getInstance().getAppFolderName()
                    + File.separator + "Assets";
            storagePath = commonPath + File.separator + dirName;
            pathMapping.put(dirName,storagePath);
            File folder = new File(storagePath);
            if (!folder.exists()) {
                folder.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the .png assets under the given asset directory (recursing into
     * subdirectories) into the app's "Assets" folder.
     */
    public void duplicateAssets(String path) {
        // Must run first, because it sets commonPath, which the destination path below is built
        // from.
        initAssetsStoragePath(path);
        // Also refreshes assetManager, which the open call below depends on.
        String[] assets = getAssetsList(path);
        for (int i = 0; i < assets.length; i++) {
            // Any entry not ending in .png is treated as a subdirectory. For example, path
            // "filters" with entries "a.png" and "sub" copies filters/a.png to
            // Assets/filters/a.png and then handles filters/sub.
            if (assets[i].endsWith(".png")) {
                try {
                    File file = new File(commonPath + File.separator + path
                            + File.separator + assets[i]);
                    // An existing file is kept and logged, but the FileOutputStream below still
                    // truncates it and writes it again.
                    if (!file.exists())
                        file.createNewFile();
                    else
                        Log.d(TAG, "file exists : " + file.toString());

                    // Try-with-resources closes both streams even when a read or write throws.
                    try (InputStream in = assetManager.open(path
                            + File.separator + assets[i]);
                         FileOutputStream out = new FileOutputStream(file)) {
                        int readedBytes;
                        // Copies in 128-byte chunks; a 300-byte asset takes reads of 128, 128 and
                        // 44 bytes.
                        int MAX_BUFFER_READ_SIZE = 128;
                        byte[] buf = new byte[MAX_BUFFER_READ_SIZE];
                        while ((readedBytes = in.read(buf)) > 0) {
                            out.write(buf, 0, readedBytes);
                        }

                        out.flush();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("Copy", "exception!");
                    return;
                }
            } else {
                // The recursive call creates the subfolder's storage path and its mapping entry
                // before copying what is inside.
                duplicateAssets(path + File.separator + assets[i]);
            }
        }
    }


    static {
        // Runs once when the class is initialized; System.loadLibrary throws UnsatisfiedLinkError
        // if the library cannot be found.
        if (mIsCPUSupported) {
            System.loadLibrary("ffmpeg");
        }

    }
}

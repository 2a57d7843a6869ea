/*
 * Builds the app's folder and file paths under the public DCIM directory and creates those folders
 * on demand. Every path derives from getAppFolderName, which is DCIM plus ShortVideo. The publish,
 * temp and temp-upload folders sit one level below it, and temp media files sit inside the temp
 * folder. checkCreateAppFolders makes the four folders and cleanTempFoler empties the temp one.
 * The other helpers pick a cache directory and read the app's version code. The instance holds no
 * state.
 */
package com.yy.shortvideo.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.yy.shortvideo.utils.Log;

import java.io.File;

public class ApplicationManager {

    private static ApplicationManager mInstance = null;

    private static Object mSyncObj = new Object();

    private static final String TAG = "ApplicationManager";

    public static final String FIELD_DATA = "data";
    public static final String VIDEO_INFO = "videoinfo";

    private static final String PROJECT_DIR_NAME = "ShortVideo";
    public static final String PUBLISH_VIDEO_PREFIX = "YY_";

    public final static String INTENT_VIDEO_SELECT_TIME_MS = "VideoSelectMs";
    public final static String INTENT_VIDEO_URL = "VideoUrl";

    /**
     * Creation happens inside the mSyncObj lock, so threads that race on the first call still
     * share one instance.
     */
    public static ApplicationManager getInstance() {
        synchronized (mSyncObj) {
            if (mInstance == null) {
                mInstance = new ApplicationManager();
            }
        }
        return mInstance;
    }

    private ApplicationManager() {
    }

    /**
     * Each folder is checked and then made with mkdirs, which also creates missing parents. A
     * failed mkdirs is only logged, and the remaining folders are still tried. The app folder
     * comes first, though mkdirs on any subfolder would create it as well.
     */
    public void checkCreateAppFolders() {
        File applicationFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), PROJECT_DIR_NAME);
        if (!applicationFolder.exists()) {
            Log.d(TAG, "app dir not exist, to create");
            if (!applicationFolder.mkdirs()) {
                Log.e(TAG, "Directory not created");
            }
        } else {
            Log.d(TAG, "app dir exists.");
        }

        File tempDir = new File(getTempFolder());
        if (!tempDir.exists()) {
            Log.d(TAG, "temp dir not exist, to create");
            if (!tempDir.mkdirs()) {
                Log.e(TAG, "Directory not created");
            }
        }

        File publishDir = new File(getPublishFolderName());
        if (!publishDir.exists()) {
            Log.d(TAG, "publish dir not exist, to create");
            if (!publishDir.mkdirs()) {
                Log.e(TAG, "Directory not created");
            }
        }

        File tempUploadDir = new File(getTempUploadFolder());
        if (!tempUploadDir.exists()) {
            Log.d(TAG, "publish dir not exist, to create");
            if (!tempUploadDir.mkdirs()) {
                Log.e(TAG, "Directory not created");
            }
        }
    }

    public String getAppFolderName() {
        String applicationFolderName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                + File.separator + PROJECT_DIR_NAME;
        return applicationFolderName;
    }

    public String getPublishFolderName() {
        return getAppFolderName() + File.separator + "Video";
    }

    public String getTempUploadFolder() {
        return getAppFolderName() + File.separator + "TempUploadDir";
    }

    public String getTempFolder() {
        return getAppFolderName() + File.separator + "TempDir";
    }

    public String getTempVideoName() {
        return getTempFolder() + File.separator + "temp.mp4";
    }

    /**
     * With index 3 this gives the temp folder followed by /temp3.mp4. A literal slash is used
     * instead of File.separator, which is also a slash on Android.
     */
    public String getTempVideoName(int index) {
        return getTempFolder() + "/temp" + String.valueOf(index) + ".mp4";
    }

    public String getTempAudioName(int index) {
        return getTempFolder() + "/temp" + String.valueOf(index) + ".aac";
    }

    /**
     * Deletes only the direct children of the temp folder, and each delete result is ignored.
     * listFiles gives null when the folder is missing, and the check treats that as nothing to
     * clean.
     */
    public void cleanTempFoler() {
        try {
            String tempPath = getInstance().getTempFolder();
            File tempFolder = new File(tempPath);
            File[] tempFiles = tempFolder.listFiles();
            if (tempFiles != null && tempFiles.length > 0) {
                for (int i = 0; i < tempFiles.length; i++) {
                    tempFiles[i].delete();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to clean temp folder" + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Uses the app's external cache directory when external storage is mounted or not removable.
     * It falls back to the internal cache directory when that call returns null or storage is
     * unavailable. uniqueName is appended without creating the folder.
     */
    public File getDiskCacheDir(Context context, String uniqueName) {
        String cachePath;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            File externalFile = context.getExternalCacheDir();
            if (externalFile == null) {
                cachePath = context.getCacheDir().getPath();
            } else {
                cachePath = externalFile.getPath();
            }
        } else {
            cachePath = context.getCacheDir().getPath();
        }

        return new File(cachePath + File.separator + uniqueName);
    }

    /**
     * Returns the package's versionCode, or 1 when the package lookup throws
     * NameNotFoundException.
     */
    public int getAppVersion(Context context) {
        int versionCode = 1;
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }
}

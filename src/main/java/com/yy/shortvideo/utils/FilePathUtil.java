/*
 * File-system helpers: they check whether external storage is mounted, resolve and create "cache"
 * and "temp" folders under the app folder from ApplicationManager, copy a file, and delete a file
 * or a directory tree. Failures are mostly reported through a false result or a null path, and
 * copyFile catches all exceptions and returns false.
 */
package com.yy.shortvideo.utils;

import android.os.Environment;

import com.yy.shortvideo.model.ApplicationManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class FilePathUtil {
    private static final String TAG = "FilePathUtil";

    public static boolean isSDCardExist() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    public static String getCachePath() {
        String subdir = "cache";
        // The folder is created on demand; null is returned when it is missing and mkdirs fails,
        // so callers must check for null.
        String dir = ApplicationManager.getInstance().getAppFolderName() + File.separator + subdir;
        File tmpPath = new File(dir);
        boolean success = true;
        if (!tmpPath.exists()) {
            success = tmpPath.mkdirs();
            if (!success) {
                Log.e(TAG, "Directory not created : " + tmpPath);
                dir = null;
            }
        }

        return dir;
    }

    public static String getTempPath() {
        String subdir = "temp";
        // Same scheme as getCachePath, with the "temp" subfolder.
        String dir = ApplicationManager.getInstance().getAppFolderName() + File.separator + subdir;
        File tmpPath = new File(dir);
        boolean success = true;
        if (!tmpPath.exists()) {
            success = tmpPath.mkdirs();
            if (!success) {
                Log.e(TAG, "Directory not created : " + tmpPath);
                dir = null;
            }
        }

        return dir;
    }

    public static boolean copyFile(String oldPath, String newPath, boolean overwrite) {
        if (newPath == null || oldPath == null) {
            Log.e(TAG, "Wrong input.");
            return false;
        }

        try {
            File newFile = new File(newPath);
            // An existing target without overwrite counts as success and is left untouched.
            if (newFile.exists() && !overwrite) {
                return true;
            }

            int bytesum = 0;
            int byteread = 0;
            File oldfile = new File(oldPath);
            // The source must be an existing regular file; a directory or a missing path returns
            // false.
            if (oldfile.exists() && oldfile.isFile()) { //文件存在时
                // Both files are closed however the copy ends.
                try (InputStream inStream = new FileInputStream(oldPath); //读入原文件
                     FileOutputStream fs = new FileOutputStream(newPath)) {
                    // Copies in 512-byte chunks until read returns -1; an IO failure lands in the
                    // catch below and returns false, possibly leaving a partly written target.
                    byte[] buffer = new byte[512];
                    while ((byteread = inStream.read(buffer)) != -1) {
                        bytesum += byteread; //字节数 文件大小
                        fs.write(buffer, 0, byteread);
                    }

                    fs.flush();
                }
            } else {
                Log.e(TAG, "no source file found.");
                return false;
            }
        } catch (Exception e) {
            System.out.println("复制文件出错");
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public static boolean deleteFilesByDirectory(File directory) {
        // Null is treated as nothing to delete and succeeds.
        if (directory == null) {
            return true;
        }

        if (directory.isFile()){
            return directory.delete();
        }

        // A path that is neither a file nor a directory, such as one that doesn't exist, returns
        // false.
        if(!directory.isDirectory()){
            return false;
        }

        File[] childDirList = directory.listFiles();
        // An empty or unlistable directory is removed directly; if that delete fails the code
        // falls through and tries once more at the end.
        if ((childDirList == null || childDirList.length == 0) && directory.delete()) {
            return true;
        }
        if (childDirList != null) {
            // Child results are ignored; success is judged only by whether the directory itself is
            // deleted, which fails if any child remained.
            for (File childFile : childDirList) {
                deleteFilesByDirectory(childFile);
            }
        }
        if (directory.delete()) {
            return true;
        }

        return false;
    }

    public static boolean deleteFile(String filename) {
        boolean ret = false;
        // A null name returns false, unlike deleteFilesByDirectory, which treats null as success.
        if (filename != null) {
            Log.d(TAG, "Begin to delete files in " + filename);
            ret = deleteFilesByDirectory(new File(filename));
        }

        return ret;
    }
}

/*
 * Reads the app's own package metadata through PackageManager to report version name, version
 * code, a manifest build number and the SDK level, and picks a server host from the version. The
 * version methods go through getPackageInfo and fall back to an empty string, 0 or false when no
 * package info is available. isReleaseVersion decides release purely from the version name, and
 * getWebServerUrl builds on that decision.
 */
package com.yy.shortvideo.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.yy.androidlib.util.logging.Logger;

public class AppInfoUtil {
    /**
     * 获取应用版本名称
     */
    public static String getAppVersionName(Context context) {
        // A null context short-circuits to an empty string; only a non-null context leaves version
        // null so the lookup below runs.
        String version = context == null ? "" : null;
        if (version == null) {
            PackageInfo packInfo = getPackageInfo(context);
            version = packInfo != null && packInfo.versionName != null ? packInfo.versionName : "";
        }
        return version;
    }

    public static int getVersionCode(Context context) {
        PackageInfo packInfo = getPackageInfo(context);
        return packInfo != null ? packInfo.versionCode : 0;
    }

    public static boolean isReleaseVersion(Context context) {
        boolean ret = false;
        PackageInfo packInfo = getPackageInfo(context);
        // Release means a version name exists and lacks the "SNAPSHOT" marker; for example "1.2.0"
        // is release while "1.2.0-SNAPSHOT" or a missing name is not.
        if ((packInfo != null) && (packInfo.versionName != null)
                && (!packInfo.versionName.contains("SNAPSHOT"))) {
            return true;
        }

        return ret;
    }

    public static String getWebServerUrl(Context context) {
        String url = "";
        // A non-release build, including one whose package info can't be read, gets the test host.
        if (isReleaseVersion(context)) {
            url = "http://www.sample.example";
        } else {
            url = "http://test.sample.example";
        }
        return url;
    }

    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo packInfo = null;
        try {
            PackageManager manager = context.getPackageManager();
            packInfo = manager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ex) {
            // On lookup failure the error is logged and null is returned, which the callers above
            // turn into their defaults.
            Logger.error("PackageManager.NameNotFoundException context",ex);
        }

        return packInfo;
    }
    /**
     * Reads the "SvnBuildVersion" meta-data from the AndroidManifest.
     *
     * @return the build version, or 0 if it cannot be read
     */
    public static int getSvnBuildVersion(Context context) {
        int svnBuildVer = 0;

        if (context != null) {
            try {
                final String name = context.getPackageName();
                final ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(name,
                        PackageManager.GET_META_DATA);
                // With no meta-data block the dereference throws and the catch below keeps 0; a
                // missing key yields Bundle.getInt's default of 0.
                svnBuildVer = appInfo.metaData.getInt("SvnBuildVersion");
            } catch (Exception ex) {
                Logger.error(AppInfoUtil.class,ex);
            }
        }

        return svnBuildVer;
    }

    public static int getSDKVersionNumber() {
        int sdkVersion = 0;
        try {
            sdkVersion = Build.VERSION.SDK_INT;
        } catch (NumberFormatException e) {

        }
        return sdkVersion;
    }
}

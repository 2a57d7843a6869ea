/*
 * Tells from the installed package's version name whether the running build is a snapshot build.
 */
package com.yy.androidlib.util.appinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppInfoUtil {

    /**
     * A snapshot build has "SNAPSHOT" in its versionName. A failed lookup counts as not snapshot.
     * Logs nothing, so it can run before the Logger is initialised.
     */
    public static boolean isSnapShot(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // contains is case-sensitive, so a lower-case "snapshot" does not count.
            return info.versionName != null && info.versionName.contains("SNAPSHOT");
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}

/*
 * Configures the update SDK once from the app's build type, version, package, device id and
 * locale, then asks it for the latest version. Query results come back through a callback that
 * picks a release or snapshot path and reports to the UpdateCallback.QueryResult observer fetched
 * from NotificationCenter. init must run before queryLatestVersionInfo, since the callback reads
 * mApp.
 */
package com.yy.shortvideo.model;

import android.app.Application;
import android.provider.Settings;

import com.yy.androidlib.util.notification.NotificationCenter;
import com.yy.shortvideo.callback.UpdateCallback;
import com.yy.shortvideo.utils.AppInfoUtil;
import com.yy.shortvideo.utils.Log;
import com.yy.yyappupdate.AppUpdateConfiguration;
import com.yy.yyappupdate.AppUpdateService;
import com.yy.yyappupdate.callback.IUpdateQueryCallback;

import java.io.File;
import java.util.Locale;

/**
 * Starts the update SDK and turns its query results into UpdateCallback.QueryResult calls to
 * every registered observer, on the main thread.
 */
public class UpdateModel {

    private static final String TAG = "UpdateModel";
    /**
     * Snapshot builds ask the test update server.
     */
    private static final String DEBUG_HOST = "test.update.sample.example";
    static final String SECRET_KEY = "shortvideo-update";

    private Application mApp;

    public void init(Application app) {
        mApp = app;

        AppUpdateConfiguration config = new AppUpdateConfiguration();
        config.context = app;
        // isDebug is the inverse of the release check, the same check onUpdateAvailable uses to
        // choose its path.
        config.isDebug = !AppInfoUtil.isReleaseVersion(app);
        config.debugHost = DEBUG_HOST;
        config.logPath = new File(app.getExternalFilesDir(null), "update.log").getPath();
        config.sourceVersion = AppInfoUtil.getAppVersionName(app);
        config.productId = app.getPackageName();
        // The device's ANDROID_ID, read from secure settings, is sent as the unique id.
        config.uniqueId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        config.secretKey = SECRET_KEY;
        // A locale string such as en_US.
        config.languageName = Locale.getDefault().toString();
        AppUpdateService.getInstance().init(config);
    }

    /**
     * @param isForce true asks the server at once as a forced query (both the automatic and the
     *                settings check do)
     */
    public void queryLatestVersionInfo(boolean isForce) {
        IUpdateQueryCallback callback = new IUpdateQueryCallback() {
            @Override
            public void onUpdateAvailable(String version, int build, String[] apkUrls) {
                Log.i(TAG, "new version " + version);
                // A snapshot build gets the snapshot notice instead of the update dialog.
                if (AppInfoUtil.isReleaseVersion(mApp)) {
                    // Release builds only learn that an update exists; version, build and URLs are
                    // not passed on.
                    observer().onUpdateAPkUrl();
                } else {
                    // Snapshot builds get the build number and only the first APK URL.
                    observer().onSnapshot(build, apkUrls[0]);
                }
            }

            @Override
            public void onNoUpdate() {
                observer().onUpdateNoNeed();
            }

            @Override
            public void onQueryFailed(String msg) {
                // The failure message is only logged; observers get onUpdateError with no details.
                Log.e(TAG, "update query failed: " + msg);
                observer().onUpdateError();
            }
        };

        // isForce false uses appUpdateQuery instead of the forced query.
        if (isForce) {
            AppUpdateService.getInstance().forceUpdateQuery(callback);
        } else {
            AppUpdateService.getInstance().appUpdateQuery(0, 0, callback);
        }
    }

    private static UpdateCallback.QueryResult observer() {
        return NotificationCenter.INSTANCE.getObserver(UpdateCallback.QueryResult.class);
    }
}

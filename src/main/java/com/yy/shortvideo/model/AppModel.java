/*
 * Holds process-wide application state in a single enum instance. init stores the Application,
 * sets up file logging under an external-storage folder, creates the update model, registers
 * UpdateCallback with the notification center, and only then initializes the update model. init
 * must run before the getters are used; until then each getter returns null.
 */
package com.yy.shortvideo.model;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.yy.androidlib.util.appinfo.AppInfoUtil;
import com.yy.androidlib.util.logging.Logger;
import com.yy.androidlib.util.logging.YYAppender;
import com.yy.androidlib.util.notification.NotificationCenter;
import com.yy.shortvideo.callback.UpdateCallback;
import com.yy.shortvideo.utils.Log;

import java.io.File;

public enum AppModel {
    INSTANCE;

    private Application mTheApp;

    private YYAppender logAppender;
    private UpdateModel mUpdateModel;

    public void init(Application theApp, String logFolder) {
        mTheApp = theApp;

        YYAppender.LogOptions logOptions = new YYAppender.LogOptions();
        logOptions.logFileName = "logs.txt";
        // Debuggable or snapshot builds log at level 1 and other builds at level 3; the numbers go
        // straight into YYAppender's options.
        logOptions.logLevel = isDebugMode(theApp) ? 1 : 3;

        logAppender = new YYAppender(getAppDir(logFolder), logOptions);
        Logger.init(logAppender);

        mUpdateModel = new UpdateModel();

        // Registration comes before mUpdateModel.init, so the callback type is already known to
        // the notification center when the update model starts.
        initCallbacks();

        mUpdateModel.init(mTheApp);
    }

    private void initCallbacks() {
        NotificationCenter.INSTANCE.addCallbacks(UpdateCallback.class);
    }

    /**
     * Reads FLAG_DEBUGGABLE from the package's ApplicationInfo. If the lookup fails, the flag
     * counts as false. The result is still true when AppInfoUtil reports a snapshot build.
     */
    private boolean isDebugMode(Context context) {
        final String TAG = "AppModel";
        boolean debuggable = false;

        PackageManager pm = context.getPackageManager();
        ApplicationInfo appinfo = null;
        try {
            appinfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "isDebugMode call error!", e);
        }
        if (appinfo != null) {
            debuggable = (0 < (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        }
        Log.d(TAG, String.format("isDebugMode debuggable = %b", debuggable));

        return debuggable || AppInfoUtil.isSnapShot(context);
    }

    /**
     * Joins the external storage root with module. For example, root /storage/emulated/0 and
     * module logs give /storage/emulated/0/logs. Nothing is created on disk.
     */
    public static String getAppDir(String module) {
        return Environment.getExternalStorageDirectory().getPath()
            + File.separator + module;
    }

    public YYAppender getLogAppender() {
        return logAppender;
    }

    public Application getApplication() {
        return mTheApp;
    }

    public UpdateModel getUpdateModel() {
        return mUpdateModel;
    }
}

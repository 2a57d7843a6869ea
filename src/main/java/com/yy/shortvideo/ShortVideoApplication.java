/*
 * Runs once per process. onCreate stores the context and starts the app's managers in a fixed
 * order. BaseActivity adds and removes activities in mActivities, and onTerminate uses that list
 * to close them all before shutting down.
 */
package com.yy.shortvideo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Process;

import com.yy.shortvideo.model.AppModel;
import com.yy.shortvideo.model.ApplicationManager;
import com.yy.shortvideo.model.DeviceBlacklistManager;
import com.yy.shortvideo.model.ResourceManager;
import com.yy.shortvideo.model.SQLiteManager;
import com.yy.yyappupdate.AppUpdateService;
import com.zalsaza.bs2.util.NetUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: keeps its context for the classes that have none, runs the models' one-time
 * initialisation on the main thread, and keeps the live activities so that they can all be
 * finished at once.
 */
public class ShortVideoApplication extends Application {

    /** Folder under the external storage root for the log file. */
    private static final String LOG_FOLDER = "ShortVideo/logs";

    private static Context sContext;

    /**
     * Holds only activities derived from BaseActivity.
     */
    private final List<Activity> mActivities = new ArrayList<Activity>();

    public static Context getContext() {
        return sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the managers' init calls, so getContext already answers while they run; until
        // onCreate it returns null.
        sContext = this;
        SQLiteManager.getInstance().init(this);
        DeviceBlacklistManager.INSTANCE.init();
        ApplicationManager.getInstance().checkCreateAppFolders();
        AppModel.INSTANCE.init(this, LOG_FOLDER);
        ResourceManager.getInstance().initOnlyOnce(this);
        NetUtils.initDns();
    }

    public void addActivity(Activity activity) {
        mActivities.add(activity);
    }

    public void removeActivity(Activity activity) {
        mActivities.remove(activity);
    }

    public void finishAllActivities() {
        // A copy is walked, since each finished activity later removes itself from mActivities
        // through BaseActivity.onDestroy.
        for (Activity activity : new ArrayList<Activity>(mActivities)) {
            activity.finish();
        }
    }

    /**
     * Android never calls this by itself: MainActivity calls it to leave the app, so it finishes
     * every activity, ends the update SDK (its log is written) and ends the process.
     */
    @Override
    public void onTerminate() {
        finishAllActivities();
        AppUpdateService.getInstance().unInit();
        super.onTerminate();
        // killProcess comes last, so the activity finishes are requested and the update SDK is
        // ended before the process goes.
        Process.killProcess(Process.myPid());
    }
}

/*
 * Drives the app update from the UI. showUpdateAPKUrl asks the user; its OK checks the network and
 * either asks again about mobile data or goes straight to downloadAndInstall. downloadAndInstall
 * shows a cancellable spinner while AppUpdateService downloads the APK, then asks it to start the
 * installer. The TaskController made there is shared by the spinner's cancel listener and the
 * download, so cancelling the spinner stops the transfer. Failures are only logged; the user just
 * sees the spinner close.
 */
package com.yy.shortvideo.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.yy.shortvideo.R;
import com.yy.yyappupdate.AppUpdateService;
import com.yy.yyappupdate.TaskController;
import com.yy.yyappupdate.callback.IDownloadApkCallback;
import com.yy.yyappupdate.callback.IInstallApkCallback;

/**
 * The new-version dialog: its OK downloads the APK, after a second confirm on mobile data, then
 * starts the installer.
 */
public class UpdateDialogUtil {

    private static final String TAG = "UpdateDialogUtil";

    public static void showUpdateAPKUrl(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.sv_new_version)
                .setMessage(R.string.sv_new_vesion_update)
                .setPositiveButton(R.string.sv_update_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The extra prompt comes only for a connected network that is not Wi-Fi,
                        // such as mobile data. On Wi-Fi, and also with no connection at all, the
                        // download starts at once.
                        if (NetworkUtils.isNetworkAvailable(activity) && !NetworkUtils.isWifiAvailable(activity)) {
                            confirmMobileData(activity);
                        } else {
                            downloadAndInstall(activity);
                        }
                    }
                })
                .setNegativeButton(R.string.sv_update_cancel, null)
                .show();
    }

    /**
     * Second prompt for mobile data. Its OK goes on to the same downloadAndInstall, and its cancel
     * just closes the dialog.
     */
    private static void confirmMobileData(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.sv_update_no_wifi_title)
                .setMessage(R.string.sv_update_no_wifi)
                .setPositiveButton(R.string.sv_update_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadAndInstall(activity);
                    }
                })
                .setNegativeButton(R.string.sv_update_cancel, null)
                .show();
    }

    /**
     * Cancelling the progress dialog stops the download.
     */
    private static void downloadAndInstall(Activity activity) {
        final TaskController controller = AppUpdateService.createTaskController();
        // The two true arguments make it indeterminate and cancelable, so Back fires onCancel,
        // which sets the controller's stop flag.
        final ProgressDialog progress = ProgressDialog.show(activity, null,
                activity.getString(R.string.sv_file_downloading), true, true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        controller.stop();
                    }
                });

        boolean started = AppUpdateService.getInstance().downloadApk(new IDownloadApkCallback() {
            @Override
            public void onDownloadSuccess(String apkPath) {
                // The spinner closes before the installer is requested; install results are only
                // logged.
                progress.dismiss();
                AppUpdateService.getInstance().installApk(new IInstallApkCallback() {
                    @Override
                    public void onInstallStarted(String apkPath) {
                        Log.i(TAG, "installer started for " + apkPath);
                    }

                    @Override
                    public void onInstallFailed(String msg) {
                        Log.e(TAG, "cannot start the installer: " + msg);
                    }
                });
            }

            @Override
            public void onDownloadFailed(String msg) {
                progress.dismiss();
                Log.e(TAG, msg);
            }
        }, controller);

        // On false the spinner is closed here at once; on true, one of the two download callbacks
        // closes it.
        if (!started) {
            progress.dismiss();
        }
    }
}

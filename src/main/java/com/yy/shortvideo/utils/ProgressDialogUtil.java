/*
 * Shows one modal progress dialog at a time through a shared instance that is created on the first
 * getInstance call. showProgressDialog records the Handler and the cancel callback. updateProgress
 * then posts throttled text changes through that Handler until closeProgressDialog dismisses the
 * dialog. A back-key listener runs the cancel callback and closes the dialog, since the dialog
 * itself is not cancelable.
 */
package com.yy.shortvideo.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;

import com.yy.shortvideo.callback.ProgressDialogCancelCallback;

public class ProgressDialogUtil {

    private static final String TAG = "ProgressDialogUtil";

    private static ProgressDialogUtil mInstance = null;

    public static ProgressDialogUtil getInstance() {
        if (mInstance == null) {
            mInstance = new ProgressDialogUtil();
        }
        return mInstance;
    }

    private ProgressDialog mProgressDialog = null;

    private Thread mTimerThread = null;
    private boolean mExitTimerThread;
    private Handler mHandler;
    private long mLastTime = 0;
    private long mStarttime = 0;
    private ProgressDialogCancelCallback mCancelCallback = null;

    private ProgressDialogUtil() {

    }

    public void updateProgress(final String progress) {

        if (mHandler == null)
            return;

        long tick = System.currentTimeMillis();
        // Posts at most one text update per 500 ms. mLastTime starts at show time, so with the
        // dialog shown at t=0, an update at 300 ms is dropped, one at 600 ms is posted and one at
        // 900 ms is dropped. Before the first show, mHandler is null and every update is ignored.
        if (mProgressDialog != null && tick - mLastTime >= 500) {
            mLastTime = tick;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // the dialog may have been closed before this runs
                    if (mProgressDialog != null) {
                        mProgressDialog.setMessage(progress);
                    }
                }
            });
        }

    }

    public void showProgressDialog(Activity activity, Handler handler, String message,
                                   ProgressDialogCancelCallback callback) {
        // A call made while a dialog is already open is ignored completely, including its message,
        // handler and callback.
        if (mProgressDialog == null) {
            mHandler = handler;
            mCancelCallback = callback;
            mProgressDialog = new ProgressDialog(activity);
            mProgressDialog.setProgress(0);
            mProgressDialog.setProgress(1);
            mProgressDialog.setIndeterminate(false);
            if (null != message) {
                mProgressDialog.setMessage(message);
            }
            mProgressDialog.setCancelable(false);
            mProgressDialog.setOnKeyListener(onKeyListener);
            mProgressDialog.show();
            mLastTime = mStarttime = System.currentTimeMillis();
        }
    }

    public void closeProgressDialog() {

        // The logged time is measured from the most recent show. It is written even when no dialog
        // is open.
        long spendTime = System.currentTimeMillis() - mStarttime;
        Log.e(TAG, "耗时：" + spendTime);

        if (null != mProgressDialog) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (mCancelCallback != null) {
                    mCancelCallback.onCancel();
                }
                closeProgressDialog();
            }
            // Returning false leaves the key event unconsumed. Only ACTION_DOWN is handled, so one
            // back press triggers one cancel and one close.
            return false;
        }
    };

}

/*
 * Adds each activity to the application's list after super.onCreate and removes it before
 * super.onDestroy, so the list holds the activities that are between those two calls.
 */
package com.yy.shortvideo.activities;

import android.app.Activity;
import android.os.Bundle;

import com.yy.shortvideo.ShortVideoApplication;

/**
 * Base of the app's activities: each one registers with the application while it lives, so that
 * ShortVideoApplication.finishAllActivities reaches it.
 */
public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ShortVideoApplication) getApplication()).addActivity(this);
    }

    @Override
    protected void onDestroy() {
        ((ShortVideoApplication) getApplication()).removeActivity(this);
        super.onDestroy();
    }
}

/*
 * Settings screen that opens the about and feedback pages, goes back, and asks for an app update
 * check. The update query runs through AppModel's update model, and its outcome arrives through
 * the UpdateCallback.QueryResult methods. The activity registers with NotificationCenter in
 * onCreate and removes itself in onDestroy. queryUpdateNotReturn blocks a new query while one is
 * still pending.
 */
package com.yy.shortvideo.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.yy.androidlib.util.notification.NotificationCenter;
import com.yy.shortvideo.R;
import com.yy.shortvideo.callback.UpdateCallback;
import com.yy.shortvideo.model.AppModel;
import com.yy.shortvideo.utils.NetworkUtils;
import com.yy.shortvideo.utils.OnSingleClickListener;
import com.yy.shortvideo.utils.UpdateDialogUtil;

/**
 * 设置界面的Activity。
 */
public class SettingActivity extends BaseActivity implements UpdateCallback.QueryResult {
    RelativeLayout updateView;
    RelativeLayout feedbackView;
    RelativeLayout aboutusView;

    ImageButton backBtn;

    /**
     * Set when a query starts and cleared by onUpdateAPkUrl, onUpdateError and onUpdateNoNeed, so
     * repeated taps send at most one query at a time.
     */
    boolean queryUpdateNotReturn = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting);

        initViewAndListener();

        // Paired with removeObserver in onDestroy; the activity stays registered for its whole
        // lifetime.
        NotificationCenter.INSTANCE.addObserver(this);

    }

    private void initViewAndListener() {
        feedbackView = (RelativeLayout)findViewById(R.id.rl_setting_feedback);
        aboutusView = (RelativeLayout)findViewById(R.id.rl_setting_aboutus);
        backBtn = (ImageButton)findViewById(R.id.ib_setting_back);

        updateView = (RelativeLayout)findViewById(R.id.rl_update);

        feedbackView.setOnClickListener(clickListener);
        aboutusView.setOnClickListener(clickListener);
        backBtn.setOnClickListener(clickListener);

        updateView.setOnClickListener(clickListener);
    }

    /**
     * 查询是否有最新版本
     */
    private void queryUpdate() {
        AppModel.INSTANCE.getUpdateModel().queryLatestVersionInfo(true);
    }

    OnSingleClickListener clickListener = new OnSingleClickListener() {

        @Override
        public void onClicked(View v) {
            int id =  v.getId();
            if (id == R.id.rl_setting_aboutus) {
                    Intent intent = new Intent(SettingActivity.this,AboutUsActivity.class);
                    startActivity(intent);
            } else if (id == R.id.rl_setting_feedback) {
                    Intent intent = new Intent(SettingActivity.this,FeedbackActivity.class);
                    startActivity(intent);
            } else if (id == R.id.ib_setting_back) {
                finish();
            } else if (id == R.id.rl_update) {
                // Without a network, only a toast is shown and the pending flag is not touched, so
                // a later tap can still query.
                if (NetworkUtils.isNetworkAvailable(getBaseContext())) {
                        if (!queryUpdateNotReturn) {
                            queryUpdateNotReturn = true;
                            queryUpdate();
                        }
                    } else {
                        Toast.makeText(SettingActivity.this, getString(R.string.sv_update_no_connection),
                                Toast.LENGTH_SHORT).show();
                    }
            }
        }
    };

    /**
     * Snapshot results are ignored, and the pending flag stays as it is.
     */
    @Override
    public void onSnapshot(int newSvn, String snapShotUrl) {
    }

    @Override
    public void onUpdateAPkUrl() {
        // Shows the update dialog and then allows another query.
        UpdateDialogUtil.showUpdateAPKUrl(this);
        queryUpdateNotReturn = false;
    }

    @Override
    public void onUpdateError() {
        queryUpdateNotReturn = false;
    }

    @Override
    public void onUpdateNoNeed() {
        // Clears the pending flag first, then shows a dialog saying there is no newer version,
        // with a single OK button that closes it.
        queryUpdateNotReturn = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.sv_no_new_vesion);
        builder.setPositiveButton(R.string.sv_update_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    protected void onDestroy()
    {
        // Removed before super.onDestroy, so the observer registration ends together with the
        // activity.
        NotificationCenter.INSTANCE.removeObserver(this);
        super.onDestroy();
    }
}

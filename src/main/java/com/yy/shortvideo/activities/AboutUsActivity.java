/*
 * Shows the installed version and routes its two buttons through one click listener: back closes
 * the screen, and service protocol opens ServiceProtocolActivity.
 */
package com.yy.shortvideo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.yy.shortvideo.R;
import com.yy.shortvideo.utils.AppInfoUtil;
import com.yy.shortvideo.utils.OnSingleClickListener;

/**
 * 关于我们界面: the app's version and the way to the service protocol.
 */
public class AboutUsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_us);

        TextView versionText = (TextView) findViewById(R.id.version_text);
        // E.g. a versionName of 1.2.0 shows as "V1.2.0".
        versionText.setText("V" + AppInfoUtil.getAppVersionName(this));
        findViewById(R.id.button_about_us_back).setOnClickListener(clickListener);
        findViewById(R.id.service_protocol).setOnClickListener(clickListener);
    }

    /**
     * Initialised when the instance is built, before onCreate runs, so it is ready when the
     * buttons get it; ids other than the two are ignored.
     */
    OnSingleClickListener clickListener = new OnSingleClickListener() {

        @Override
        public void onClicked(View v) {
            int id = v.getId();
            if (id == R.id.button_about_us_back) {
                finish();
            } else if (id == R.id.service_protocol) {
                startActivity(new Intent(AboutUsActivity.this, ServiceProtocolActivity.class));
            }
        }
    };
}

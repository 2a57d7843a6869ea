/*
 * A feedback form. A length filter caps the text, and a watcher keeps the remaining-characters
 * counter current. submit sends the trimmed text with AsyncHttpClient, then closes the screen on
 * success or stays open with a message on failure.
 */
package com.yy.shortvideo.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.yy.shortvideo.R;
import com.yy.shortvideo.utils.AppInfoUtil;
import com.yy.shortvideo.utils.Log;
import com.yy.shortvideo.utils.OnSingleClickListener;

import org.apache.http.Header;

/**
 * 意见反馈界面: the user writes up to MAX_TEXT_NUM characters, and submit posts them to the web
 * server as the form field "content" of POST {web server}/feedback.
 */
public class FeedbackActivity extends BaseActivity {

    private static final String TAG = "FeedbackActivity";
    private static final String FEEDBACK_URL_SUFFIX = "/feedback";
    /**
     * Also the counter's starting value, since the counter shows MAX_TEXT_NUM minus the current
     * length.
     */
    private static final int MAX_TEXT_NUM = 200;

    private EditText mFeedbackText;
    private TextView mRemainNumText;
    private boolean mSubmitting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);

        mFeedbackText = (EditText) findViewById(R.id.et_feedback);
        mRemainNumText = (TextView) findViewById(R.id.tv_feedback_remainnum);
        // The filter caps typed and pasted text alike, so the counter below never goes negative.
        mFeedbackText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_TEXT_NUM)});
        mFeedbackText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showRemainNum();
            }
        });
        // Called once here so the counter shows 200 before the first edit.
        showRemainNum();

        findViewById(R.id.ib_feedback_back).setOnClickListener(clickListener);
        findViewById(R.id.tv_feedback_submit).setOnClickListener(clickListener);
    }

    private void showRemainNum() {
        // Counts the raw length, spaces included; e.g. 150 characters typed shows 50.
        mRemainNumText.setText(getString(R.string.feedback_remaintextnum, MAX_TEXT_NUM - mFeedbackText.length()));
    }

    private void submit() {
        // Trimmed, so text of only spaces counts as empty and only the hint toast appears.
        String content = mFeedbackText.getText().toString().trim();
        if (content.length() == 0) {
            Toast.makeText(this, R.string.feedback_hint, Toast.LENGTH_SHORT).show();
            return;
        }
        // One submission at a time; the answer clears the flag.
        if (mSubmitting) {
            return;
        }
        mSubmitting = true;
        RequestParams params = new RequestParams();
        params.put("content", content);
        AsyncHttpClient client = new AsyncHttpClient();
        // Timeout of 20000 ms; a new client is made for each submission.
        client.setTimeout(20000);
        client.post(AppInfoUtil.getWebServerUrl(this) + FEEDBACK_URL_SUFFIX, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // AsyncHttpClient delivers this on the thread that posted, here the main thread,
                // so the Toast and finish run on the UI thread.
                mSubmitting = false;
                Toast.makeText(FeedbackActivity.this, R.string.feedback_success, Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                // Cleared on failure too, so the user can retry; the typed text stays in place.
                mSubmitting = false;
                Log.e(TAG, "feedback failed: " + statusCode);
                Toast.makeText(FeedbackActivity.this, R.string.feedback_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    OnSingleClickListener clickListener = new OnSingleClickListener() {

        @Override
        public void onClicked(View v) {
            int id = v.getId();
            if (id == R.id.ib_feedback_back) {
                // Back closes the screen even while a submission is under way.
                finish();
            } else if (id == R.id.tv_feedback_submit) {
                submit();
            }
        }
    };
}

/*
 * Receives the Weibo share result. Both the launching intent and any later intent go to
 * ShareModel.handleWeiboResponse with this activity as the response handler, and the activity
 * closes when a response arrives.
 */
package com.yy.shortvideo.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.yy.shortvideo.model.ShareModel;

public class WeiboCallbackActivity extends Activity implements IWeiboHandler.Response {

    private final String TAG = "WeiboCallbackActivity";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ShareModel.getInstance().handleWeiboResponse(this.getIntent(), this);
    }
    
    /**
     * The activity finishes for any response. The BaseResponse is not inspected.
     */
    @Override
    public void onResponse(BaseResponse baseResponse) {
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        ShareModel.getInstance().handleWeiboResponse(intent, this);
        super.onNewIntent(intent);
    }
}

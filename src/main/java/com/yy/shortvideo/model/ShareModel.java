/*
 * Singleton that sends a video's title, URL and cover to a share target and turns each outcome
 * into a short toast. initOnlyOnce must run first: it stores the application context the toasts
 * use and creates the Weibo API that shareToWeiBo and handleWeiboResponse need. ShareSDK targets
 * report through a listener set on each share, while Weibo answers arrive later as an intent
 * passed to handleWeiboResponse. Every toast goes through a Handler on the main looper, whatever
 * thread the SDK calls back on.
 */
package com.yy.shortvideo.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.yy.shortvideo.R;
import com.yy.shortvideo.entity.VideoInfo;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

/**
 * Shares a published video: QQ and QZone through ShareSDK, Weibo through the Weibo share API.
 * Each share ends with a share_completed, share_failed or share_canceled toast.
 */
public class ShareModel {

    public enum ShareType {
        N0NE, QQ, QZONE, SINA, WEIXIN, FRIEND
    }

    // the app's key at the Weibo open platform
    private static final String WEIBO_APP_KEY = "shortvideo";

    private static ShareModel mInstance = null;

    private Context mContext;

    private IWeiboShareAPI mWeiboShareAPI;

    /**
     * Bound to the main looper, so posted toasts run on the UI thread whichever thread creates the
     * singleton.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static synchronized ShareModel getInstance() {
        if (mInstance == null) {
            mInstance = new ShareModel();
        }
        return mInstance;
    }

    private ShareModel() {
    }

    /**
     * Sets up the SDKs on the first call; every call keeps the latest context for the toasts.
     */
    public void initOnlyOnce(Context context) {
        // Using the application context means the long-lived singleton never keeps an Activity
        // alive.
        mContext = context.getApplicationContext();
        // mWeiboShareAPI doubles as the done flag, so ShareSDK is initialised at most once.
        if (mWeiboShareAPI != null) {
            return;
        }
        ShareSDK.initSDK(mContext);
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(mContext, WEIBO_APP_KEY);
        mWeiboShareAPI.registerApp();
    }

    /**
     * platformName is a ShareSDK platform name such as QQ.NAME or QZone.NAME.
     */
    public void share(String platformName, VideoInfo info) {
        Platform.ShareParams params = new Platform.ShareParams();
        // The title fills both the title and the text, the video URL is the link and the cover URL
        // the image.
        params.setTitle(info.getTitle());
        params.setTitleUrl(info.getVideoUrl());
        params.setText(info.getTitle());
        params.setImageUrl(info.getFrontPageUrl());
        Platform platform = ShareSDK.getPlatform(platformName);
        // The listener is set before share() so the outcome reaches it; each of its three
        // callbacks posts one toast.
        platform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
                showToast(R.string.share_completed);
            }

            @Override
            public void onError(Platform platform, int action, Throwable error) {
                showToast(R.string.share_failed);
            }

            @Override
            public void onCancel(Platform platform, int action) {
                showToast(R.string.share_canceled);
            }
        });
        platform.share(params);
    }

    /**
     * Sends the title and the video's URL, with the cover when one is given.
     */
    public void shareToWeiBo(Activity activity, VideoInfo info, Bitmap cover) {
        WeiboMultiMessage message = new WeiboMultiMessage();
        message.textObject = new TextObject();
        message.textObject.text = info.getTitle() + " " + info.getVideoUrl();
        if (cover != null) {
            message.imageObject = new ImageObject();
            message.imageObject.setImageObject(cover);
        }
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // The current time in ms serves as the request's transaction id.
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = message;
        // The null check comes first so sendRequest is never called before initOnlyOnce; a false
        // from sendRequest also gives the failed toast.
        if (mWeiboShareAPI == null || !mWeiboShareAPI.sendRequest(activity, request)) {
            showToast(R.string.share_failed);
        }
    }

    /**
     * Reads the Weibo client's answer, shows its toast and passes it on to response. False when
     * the intent holds no answer or the API was never set up.
     */
    public boolean handleWeiboResponse(Intent intent, final IWeiboHandler.Response response) {
        if (mWeiboShareAPI == null) {
            return false;
        }
        return mWeiboShareAPI.handleWeiboResponse(intent, new IWeiboHandler.Response() {
            @Override
            public void onResponse(BaseResponse baseResponse) {
                // ERR_OK and ERR_CANCEL get their own toasts; every other error code counts as a
                // failure.
                if (baseResponse.errCode == WeiboShareSDK.ERR_OK) {
                    showToast(R.string.share_completed);
                } else if (baseResponse.errCode == WeiboShareSDK.ERR_CANCEL) {
                    showToast(R.string.share_canceled);
                } else {
                    showToast(R.string.share_failed);
                }
                // The caller's handler runs after the toast is posted, with the same response.
                response.onResponse(baseResponse);
            }
        });
    }

    /**
     * The SDKs may answer on their own threads; toasts go through the main thread.
     */
    private void showToast(final int resId) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Needs initOnlyOnce to have run, since mContext is null until then.
                Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }
}

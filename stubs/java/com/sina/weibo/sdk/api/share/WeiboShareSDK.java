package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the Weibo share SDK (weibosdkcore), which no registry here serves. The Weibo
 * service is not rebuilt: sendRequest keeps the request (getLastRequest) and answers as the
 * Weibo client does, with the response intent sent back to the app's
 * ACTION_SDK_REQ_ACTIVITY activity; handleWeiboResponse reads that intent into a BaseResponse.
 */
public class WeiboShareSDK {

    public static final String ACTION_SDK_REQ_ACTIVITY = "com.sina.weibo.sdk.action.ACTION_SDK_REQ_ACTIVITY";

    public static final int ERR_OK = 0;
    public static final int ERR_CANCEL = 1;
    public static final int ERR_FAIL = 2;

    private static final String EXTRA_ERR_CODE = "_weibo_resp_errcode";
    private static final String EXTRA_TRANSACTION = "_weibo_transaction";

    private static SendMultiMessageToWeiboRequest sLastRequest;

    public static IWeiboShareAPI createWeiboAPI(Context context, final String appKey) {
        return new IWeiboShareAPI() {
            private boolean registered;

            @Override
            public boolean registerApp() {
                registered = true;
                return true;
            }

            @Override
            public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
                if (!registered) {
                    return false;
                }
                sLastRequest = request;
                // Unlike the Weibo SDK, which opens the Weibo client and may end in failure or
                // cancel, this always answers ERR_OK at once by starting the app's own response
                // activity.
                Intent response = new Intent(ACTION_SDK_REQ_ACTIVITY);
                response.setPackage(activity.getPackageName());
                response.putExtra(EXTRA_ERR_CODE, ERR_OK);
                response.putExtra(EXTRA_TRANSACTION, request.transaction);
                activity.startActivity(response);
                return true;
            }

            @Override
            public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
                if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE) || handler == null) {
                    return false;
                }
                BaseResponse baseResponse = new BaseResponse();
                baseResponse.errCode = intent.getIntExtra(EXTRA_ERR_CODE, ERR_FAIL);
                baseResponse.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
                handler.onResponse(baseResponse);
                return true;
            }
        };
    }

    public static SendMultiMessageToWeiboRequest getLastRequest() {
        return sLastRequest;
    }
}

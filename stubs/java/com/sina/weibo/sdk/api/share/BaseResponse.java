package com.sina.weibo.sdk.api.share;

/**
 * Stand-in for the Weibo SDK's share response: errCode 0 is success (WeiboShareSDK.ERR_OK).
 */
public class BaseResponse {

    public int errCode;

    public String transaction;
}

package com.sina.weibo.sdk.api;

/**
 * Stand-in for the Weibo SDK's message: a text and an optional image.
 */
public class WeiboMultiMessage {

    public TextObject textObject;

    public ImageObject imageObject;
}

/*
 * Shares a video to QQ and to Weibo through ShareModel and checks what each share hands to its
 * SDK, and that both end in the share-completed toast. ShareModel is a singleton, initialised once
 * with the activity before any share. The QQ result arrives through the main looper, and the Weibo
 * answer comes back as an intent replayed into WeiboCallbackActivity.
 */
package com.yy.shortvideo.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.yy.shortvideo.R;
import com.yy.shortvideo.activities.WeiboCallbackActivity;
import com.yy.shortvideo.entity.VideoInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;

@RunWith(RobolectricTestRunner.class)
public class ShareModelTest {

    @Test
    public void qqAndWeiboSharesCarryTitleUrlAndCoverAndEndInTheCompletedToast() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoInfo info = new VideoInfo();
        info.setTitle("Sunset");
        info.setVideoUrl("http://www.sample.example/video_1.mp4");
        info.setFrontPageUrl("http://www.sample.example/img_1.jpg");
        ShareModel.getInstance().initOnlyOnce(activity);
        String completed = activity.getString(R.string.share_completed);

        ShareModel.getInstance().share(QQ.NAME, info);
        // The share's result is posted to the main looper, so it runs only when the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        Platform.ShareParams params = ShareSDK.getPlatform(QQ.NAME).getLastShareParams();
        assertEquals("Sunset", params.getTitle());
        assertEquals(info.getVideoUrl(), params.getTitleUrl());
        assertEquals(info.getFrontPageUrl(), params.getImageUrl());
        assertEquals(completed, ShadowToast.getTextOfLatestToast());
        // Clearing the toasts makes the later check see only a toast from the Weibo path; without
        // this, the QQ toast would pass that check.
        ShadowToast.reset();

        ShareModel.getInstance().shareToWeiBo(activity, info, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        SendMultiMessageToWeiboRequest request = WeiboShareSDK.getLastRequest();
        assertTrue(request.multiMessage.textObject.text.contains("Sunset"));
        assertTrue(request.multiMessage.textObject.text.contains(info.getVideoUrl()));
        // The 8x8 bitmap must reach the request as image data.
        assertNotNull(request.multiMessage.imageObject.imageData);
        // The Weibo share starts an activity; its intent is handed to WeiboCallbackActivity as the
        // answer coming back.
        Intent answer = shadowOf(activity).getNextStartedActivity();
        WeiboCallbackActivity callback = Robolectric.buildActivity(WeiboCallbackActivity.class, answer).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(completed, ShadowToast.getTextOfLatestToast());
        // The callback activity finishes itself after showing the toast.
        assertTrue(callback.isFinishing());
    }
}

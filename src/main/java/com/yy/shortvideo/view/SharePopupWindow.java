/*
 * A bottom-sheet style popup offering three share channels (QQ, QZone and Weibo) plus a cancel
 * button. The constructor inflates the share layout and finds the three ShareItemViews. It gives
 * each one its icon, label and type, and registers this popup as each item's callback. A tapped
 * item first closes the popup, then passes its type on to the caller's callback. Every close path
 * runs the overridden dismiss. That method resets the host activity's window alpha to fully
 * opaque, undoing any dimming applied before showing.
 */
package com.yy.shortvideo.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.yy.shortvideo.R;
import com.yy.shortvideo.entity.ShareItemInfo;
import com.yy.shortvideo.model.ShareModel;

/**
 * 展示分享popup view
 * popup view的展示，包括添加分享item，item的回调处理等
 */
public class SharePopupWindow extends PopupWindow implements ShareItemView.ShareItemCallback {

    protected View mShareView;
    // 分享取消按钮
    protected Button mBtnCancel;
    // 分享按钮layout
    protected RelativeLayout mShareBtnLayout;
    // 分享QQ渠道按钮ui
    protected ShareItemView mQQShareItem;
    // 分享QQ空间渠道按钮ui
    protected ShareItemView mQZoneShareItem;
    // 分享微博渠道按钮ui
    protected ShareItemView mWeiboShareItem;
    // 展示分享popupwindow的Activity，消失时用于恢复其窗口透明度
    protected Activity mContentActivity;

    /**
     * 分享回调接口，交由调用者处理
     */
    protected ShareItemView.ShareItemCallback mCallBack;

    public SharePopupWindow(final Activity context, ShareItemView.ShareItemCallback callBack) {
        super(context);
        mContentActivity = context;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent; the popup's own width, height and content view are set
        // further down instead.
        mShareView = inflater.inflate(R.layout.share_window, null);

        mBtnCancel = (Button) mShareView.findViewById(R.id.sv_share_cancel);
        mShareBtnLayout = (RelativeLayout) mShareView.findViewById(R.id.sv_layout_share_items);
        // 初始化分享按钮
        mQQShareItem = (ShareItemView) mShareView.findViewById(R.id.qq_share_item);
        mQZoneShareItem = (ShareItemView) mShareView.findViewById(R.id.qzone_share_item);
        mWeiboShareItem = (ShareItemView) mShareView.findViewById(R.id.sina_share_item);

        // Stored before the items are wired, although items only read this field when tapped.
        mCallBack = callBack;
        // 初始化分享item
        initShareBtns(this);

        // 设置取消按钮的监听
        mBtnCancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Goes through the overridden dismiss, so cancelling also restores the activity's
                // alpha.
                dismiss();
            }
        });

        // 设置ContentView
        this.setContentView(mShareView);
        this.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // Focusable together with outside-touchable and a non-null background lets the back key or
        // a touch outside the content close the popup.
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.setAnimationStyle(R.style.ShareAnimation);
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        this.setBackgroundDrawable(dw);

    }

    /**
     * popupwindow消失的时候，恢复透明度
     */
    @Override
    public void dismiss() {
        super.dismiss();

        /* 恢复原始透明度 */
        WindowManager.LayoutParams lp = mContentActivity.getWindow().getAttributes();
        // An alpha of 1.0 is fully opaque; the reset runs on every call, even if the window was
        // never dimmed.
        lp.alpha = 1.0f;
        mContentActivity.getWindow().setAttributes(lp);
    }

    // popup分享点击，统一回调给调用者
    @Override
    public void onShareItemClicked(ShareModel.ShareType shareType) {
        // Closing first means the activity is back to full opacity before the caller starts
        // handling the chosen channel.
        dismiss();
        if (mCallBack != null) {
            mCallBack.onShareItemClicked(shareType);
        }
    }

    // 初始化分享item
    public void initShareBtns(ShareItemView.ShareItemCallback callBack) {
        // Only the container is checked; the three item lookups are used without their own null
        // checks.
        if (mShareBtnLayout != null) {
            // The share type given here is exactly what comes back through onShareItemClicked when
            // this item is tapped.
            ShareItemInfo shareItemInfo = new ShareItemInfo(R.drawable.button_share_qq, "QQ", ShareModel.ShareType.QQ);
            mQQShareItem.setItemInfo(shareItemInfo);
            mQQShareItem.setShareItemCallback(callBack);

            shareItemInfo = new ShareItemInfo(R.drawable.button_share_qzone, "空间", ShareModel.ShareType.QZONE);
            mQZoneShareItem.setItemInfo(shareItemInfo);
            mQZoneShareItem.setShareItemCallback(callBack);

            shareItemInfo = new ShareItemInfo(R.drawable.button_share_sina, "微博", ShareModel.ShareType.SINA);
            mWeiboShareItem.setItemInfo(shareItemInfo);
            mWeiboShareItem.setShareItemCallback(callBack);
        }
    }
}

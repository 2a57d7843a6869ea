/*
 * A compound view that shows one share channel as an icon with a label and reports taps on the
 * whole view as that channel's share type. The constructor inflates the item layout into this view
 * and finds the icon and label. It then applies any ShareItemInfo passed in and installs a click
 * listener. setItemInfo can also be called later to fill or change the content. The listener reads
 * the callback and the stored type only at click time, so both can be set after construction.
 */
package com.yy.shortvideo.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.yy.shortvideo.R;
import com.yy.shortvideo.entity.ShareItemInfo;
import com.yy.shortvideo.model.ShareModel;

/**
 * 展示分享按钮的view，每个item包括icon和文案
 * item设置内容，item的点击处理
 */
public class ShareItemView extends RelativeLayout {


    /**
     * Receiver for taps on a share item, given the channel type stored by setItemInfo.
     */
    public interface ShareItemCallback
    {
        public void onShareItemClicked(ShareModel.ShareType shareType);
    }

    protected Context mContext;
    // 分享渠道item图标
    protected ImageView mCoverImage;
    // 分享渠道名称
    protected TextView mItemNameText;
    // 分享渠道类型，用于回调分享渠道时使用
    protected ShareModel.ShareType mShareType;

    protected ShareItemCallback callback;

    public void setShareItemCallback(ShareItemCallback callback) {
        this.callback = callback;
    }

    public ShareItemView(Context context) {
        // Code-only creation with no attributes, which still goes through the full constructor.
        this(context,null);
    }

    public ShareItemView(final Context context, AttributeSet attrs) {
        // The path taken when inflated from XML: no item info is known yet, so the icon and label
        // keep their layout defaults until setItemInfo is called.
        this(context, attrs, null);
    }

    public ShareItemView(final Context context, AttributeSet attrs, ShareItemInfo itemInfo) {
        super(context, attrs);
        mContext = context;
        // 从xml加载share item view布局
        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaching to this makes the inflated children findable through this view's own
        // findViewById below.
        inflater.inflate(R.layout.share_item, this, true);
        // 初始化ui
        mCoverImage = (ImageView)findViewById(R.id.sv_item_image);
        mItemNameText = (TextView)findViewById(R.id.sv_item_name);

        setItemInfo(itemInfo);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no callback set the tap is ignored; if no info was ever applied, mShareType
                // is still null and null is passed on.
                if (callback != null) {
                    callback.onShareItemClicked(mShareType);
                }
            }
        });
    }

    /**
     * 返回封面图
     *
     * @return 封面图ImageView
     */
    public ImageView getCover()
    {
        return mCoverImage;
    }

    /**
     * 设置ShareItemInfo，包括分享渠道图标、分享渠道名称、分享渠道类型。
     *
     * @param itemInfo
     *      分享渠道图标资源ID，分享渠道名称，分享渠道类型
     *            shareType分享渠道类型，用于回调分享渠道时使用
     */
    public void setItemInfo(ShareItemInfo itemInfo)
    {
        // 设置内容
        if (null != itemInfo) {
            // A null itemInfo skips this block entirely, so earlier content and type stay as they
            // were.
            mShareType = itemInfo.getShareType();
            Drawable image = mContext.getResources().getDrawable(itemInfo.getCoverImageRes());
            mCoverImage.setImageDrawable(image);
            mItemNameText.setText(itemInfo.getItemName());
        }
    }
}

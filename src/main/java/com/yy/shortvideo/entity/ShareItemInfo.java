/*
 * Mutable holder pairing a display name and an image resource id with a ShareModel.ShareType, all
 * set in the constructor and each replaceable by a setter.
 */
package com.yy.shortvideo.entity;

import com.yy.shortvideo.model.ShareModel;

public class ShareItemInfo {
    protected String itemName;
    protected int coverImageRes;
    protected ShareModel.ShareType shareType;

    /**
     * Takes the resource id first and the name second, the reverse of the order the fields are
     * declared in.
     */
    public ShareItemInfo(int resId,String name, ShareModel.ShareType shareType){
        this.itemName = name;
        this.coverImageRes = resId;
        this.shareType = shareType;
    }

    public ShareModel.ShareType getShareType() {
        return shareType;
    }

    public void setShareType(ShareModel.ShareType shareType) {
        this.shareType = shareType;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public int getCoverImageRes() {
        return coverImageRes;
    }

    public void setCoverImage(int coverImageResId) {
        this.coverImageRes = coverImageResId;
    }
}

/*
 * Holds one Bitmap shared across the process; release drops the reference but does not recycle it.
 */
package com.yy.shortvideo.model;

import android.graphics.Bitmap;

public enum  BmpHolder {
    INSTANCE;
    private Bitmap mBmpHolder;
    
    public Bitmap getData() {
        return mBmpHolder;
    }
    
    public void setData(Bitmap bmp) {
        mBmpHolder = bmp;
    }
    
    public void release() {
        mBmpHolder = null;
    }
}

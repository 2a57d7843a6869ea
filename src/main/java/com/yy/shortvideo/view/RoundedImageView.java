/*
 * Clips the ImageView's own drawing to a rounded rectangle the size of the view. A radius of 0 or
 * less draws without clipping.
 */
package com.yy.shortvideo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose content is clipped to a rectangle with rounded corners of setRoundPx px.
 */
public class RoundedImageView extends ImageView {

    private int mRoundPx = 0;

    private final Path mClipPath = new Path();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRoundPx(int roundPx) {
        mRoundPx = roundPx;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mRoundPx > 0) {
            mClipPath.reset();
            // The path is rebuilt on every draw from the current size, so it follows resizes; the
            // same radius is used for x and y.
            mClipPath.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), mRoundPx, mRoundPx,
                    Path.Direction.CW);
            // save and restore keep the clip from outlasting this view's onDraw.
            canvas.save();
            canvas.clipPath(mClipPath);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }
}

/*
 * Draws the image first and the text on top, in white at 12 sp converted to pixels with the
 * display metrics. setText triggers a redraw, and null text draws nothing.
 */
package com.yy.shortvideo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * An ImageView that draws a line of text centred over its image and background.
 */
public class TextImageView extends ImageView {

    private String mText;

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TextImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
    }

    public void setText(String text) {
        mText = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mText != null) {
            Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
            // ascent is negative, so this puts the middle of the glyph box at the view's centre.
            // For example, height 100, ascent -30 and descent 8 give a baseline of 50 + 11 = 61.
            float baseline = getHeight() / 2f - (metrics.ascent + metrics.descent) / 2f;
            canvas.drawText(mText, getWidth() / 2f, baseline, mTextPaint);
        }
    }
}

/*
 * Draws a music waveform strip from two drawable resources: a background shape and a cover shape
 * painted over it. Both are scaled to twice the view's width and to its full height, then a window
 * starting at startX is copied onto the view. The background covers maxProgess of the width and
 * the cover covers coverWidth, so the cover shows how far playback has got. setStartProgress and
 * setPlayProgress take fractions clamped to [0, maxProgess].
 */
package com.yy.shortvideo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.yy.shortvideo.R;
import com.yy.shortvideo.utils.Log;

public class ShapeProgressBar extends View {
    private static final String TAG  = "ShapeProgressBar";
    private Bitmap backgroudBitmap;
    private Bitmap coverBitmat;
    private int coverWidth = 0;
    private int startX = 0;
    private float maxProgess = 1.0f;
    public ShapeProgressBar(Context context,
            AttributeSet attrs) {
        super(context, attrs);
    }
    /**
     * Loads each bitmap once. If a decode or scale fails it stays null, the method returns false
     * and onDraw skips drawing, and the load is tried again on the next draw.
     */
    public boolean initBitMap(){
        if(coverBitmat == null){
            coverBitmat = getScaledBmp(R.drawable.sv_cutmusic_window_musicshape_cover);
        }
        if(backgroudBitmap == null){
            backgroudBitmap = getScaledBmp(R.drawable.sv_cutmusic_window_musicshape);
            
        }
        if(coverBitmat != null && backgroudBitmap != null){
            return true;
        }else{
            return false;
        }
        
    }
    
    protected Bitmap getScaledBmp(int resId){
        Bitmap bmp ;
        try{
        Bitmap srcBmp = BitmapFactory.decodeResource(getResources(), resId);
        
        Matrix matrix = new Matrix();
        // Example: a 300x100 view and a 200x50 source give scales of 3.0 and 2.0, which make a
        // 600x100 bitmap.
        float scalex= getWidth()*2.0f/srcBmp.getWidth();
        float scaley = getHeight()*1.0f/srcBmp.getHeight();
        matrix.postScale(scalex, scaley);
        
        bmp =Bitmap.createBitmap(srcBmp, 0,0,srcBmp.getWidth(), srcBmp.getHeight(), matrix, true);
        // createBitmap may return the source itself, so the source is recycled only when a new
        // bitmap was made.
        if (bmp != srcBmp) srcBmp.recycle();
        }catch(Exception e){
            bmp = null;
        }
        return bmp;
    }
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        
        if(initBitMap()){
        canvas.drawColor(Color.TRANSPARENT);
        try{
            drawImage(canvas, backgroudBitmap, 0,  0, (int)(maxProgess*getWidth()), getHeight(),startX,0) ;
            drawImage(canvas, coverBitmat, 0, 0, coverWidth, getHeight(), startX, 0);
        }catch(Exception e){
            Log.d(TAG, "can not draw image");
        }
    }
    }

    public static void drawImage(Canvas canvas, Bitmap blt, int x, int y,
            int w, int h, int bx, int by) {
        // The source and destination rectangles are the same size, so nothing is scaled at draw
        // time; (bx, by) only moves the window across the wider bitmap.
        Rect src = new Rect();// 图片
        Rect dst = new Rect();// 屏幕
        src.left = bx;
        src.top = by;
        src.right = bx + w;
        src.bottom = by + h;

        dst.left = x;
        dst.top = y;
        dst.right = x + w;
        dst.bottom = y + h;
        canvas.drawBitmap(blt, src, dst, null);
    }
    
    public void setStartProgress(float progress){
        if(progress < 0){
            progress = 0;
        }
        if(progress > maxProgess){
            progress = maxProgess;
        }
        // Example: with a width of 300 and a progress of 0.25, startX is 75, so both bitmaps are
        // read from 75 px into their 600 px width.
        startX = (int)(getWidth()*progress);
        postInvalidate();
    }
    
    public void setPlayProgress(float progress){
        if(progress < 0){
            progress = 0;
        }
        if(progress > maxProgess){
            progress = maxProgess;
        }
        // Sets how wide the cover is drawn, in view pixels; 0 draws no cover.
        coverWidth = (int)(getWidth()*progress);
        postInvalidate();
    }
    public void setMaxProress(float value){
        // Neither clamped nor redrawn here. It limits later progress values and the background
        // width at the next draw, while startX and coverWidth keep their current values.
        this.maxProgess = value;
    }
}

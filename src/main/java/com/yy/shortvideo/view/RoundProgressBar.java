/*
 * Draws a circular recording-progress ring. It paints a full background circle, then a short
 * marker arc at the position of minDuration, then one arc per recorded segment, laid end to end
 * with an intervalAngle gap between them. A duration d becomes 360 * min(d, maxDuration) /
 * maxDuration degrees, measured from startAngle. addSegment, updateLastSegment and
 * removeLastSegment change the segment list, and each one schedules a redraw with postInvalidate.
 * setIsDeleting recolors the last segment to show a pending delete.
 */
package com.yy.shortvideo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.yy.shortvideo.R;
import com.yy.shortvideo.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class RoundProgressBar extends View{

    private static final String TAG = "RoundProgressBar";
    //圆环颜色
    private int roundColor;

    //进度颜色
    private int roundProgressColor;
    //最小值处转点的颜色
    private int minProgressColor;
    private int deleteConfirmColor;

    //进度条宽度
    private float roundWidth;

    //进度条最大值
    private float maxDuration;

    //进度条最小值
    private float minDuration;

    //最大的角度
    private final int MAX_ANGLE = 360;

    //两段视频间的间隔
    private float intervalAngle;

    //到开始录制时的转过的角度
    private float startAngle;

    //画笔
    private  Paint paint = new Paint();

    //存放每一个段的list
    private List<Float> segmentList = new ArrayList<Float>();

    /**
     * Read in onDraw and set through setIsDeleting, which uses postInvalidate, so that setter can
     * be called from threads other than the UI thread.
     */
    private AtomicBoolean isDeleting = new AtomicBoolean();

    /**
     * Values for the style attribute. FILL switches the marker and segment arcs to
     * FILL_AND_STROKE, while the background circle is always a stroke.
     */
    public final static int STROKE = 0;
    public final static int FILL = 1;

    private int style;

    //画中间进度时使用的临时变量
    private float mDrawedAngle;
    public RoundProgressBar(Context context){
        this(context, null);
    }

    public RoundProgressBar(Context context,AttributeSet attributeSet){
        this(context, attributeSet, 0);
    }

    public RoundProgressBar(Context context , AttributeSet attrs , int defStyle ){
        super(context ,attrs,defStyle);
        isDeleting.set(false);
        // Defaults apply when an attribute is missing. With max 30000 and min 3000, the marker
        // sits 360 * 3000 / 30000 = 36 degrees past startAngle.
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);

        roundColor = mTypedArray.getColor(R.styleable.RoundProgressBar_roundColor,0xFF00FFFF);
        roundProgressColor = mTypedArray.getColor(R.styleable.RoundProgressBar_roundProgressColor, 0xFFFFFF00);
        minProgressColor = mTypedArray.getColor(R.styleable.RoundProgressBar_minProgressColor,0xFF888888);
        deleteConfirmColor = mTypedArray.getColor(R.styleable.RoundProgressBar_deleteConfirmColor, 0xFF888888);

        maxDuration = mTypedArray.getFloat(R.styleable.RoundProgressBar_maxDuration,30000.0f);
        minDuration = mTypedArray.getFloat(R.styleable.RoundProgressBar_minDuration,3000.0f);
        intervalAngle = mTypedArray.getFloat(R.styleable.RoundProgressBar_intervalAngle, 1.0f);
        startAngle = mTypedArray.getFloat(R.styleable.RoundProgressBar_startAngle, 1.0f);
        roundWidth = mTypedArray.getDimension(R.styleable.RoundProgressBar_roundWidth,5);
        style = mTypedArray.getInt(R.styleable.RoundProgressBar_style, 0);

        mTypedArray.recycle();

    }

    public void addSegment(float duration){
        if(null == segmentList){
            Log.e(TAG , "list is null");
        }else{
            Log.d(TAG , "add segment");
            segmentList.add(duration);
            postInvalidate();
        }
    }

    public void removeLastSegment(){
        if(null == segmentList || segmentList.isEmpty()){
            Log.e(TAG , "list is null or empty");
        }else{
            segmentList.remove(segmentList.size()-1);
            Log.d(TAG, "remove Last Segment");
            postInvalidate();
        }
    }

    public void updateLastSegment(float duration){
        if(null == segmentList || segmentList.isEmpty()){
            Log.e(TAG , "list is null or empty");
        }else{
            // Replaces the last duration rather than adding to it, so each call sets that
            // segment's full length.
            segmentList.set(segmentList.size()-1, duration);
            postInvalidate();
        }
    }

    @Override
    protected  void onDraw(Canvas canvas){
        super.onDraw(canvas);

        /**
         * 画最外层的大圆环
         */
        //圆心
        int centre = getWidth()/2;
        //半径
        int radius = (int)(centre - roundWidth/2);
        //彩圈
        paint.setColor(roundColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(roundWidth);
        paint.setAntiAlias(true);
        canvas.drawCircle(centre,centre,radius,paint);

        /**
         * 画圆弧，进度条
         */
        paint.setStrokeWidth(roundWidth);
        paint.setStyle(Paint.Style.STROKE);
        if(style == FILL){
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        }

        //圆弧所在椭圆
        RectF oval = new RectF(centre-radius,centre-radius,centre+radius,centre+radius);


        paint.setColor(minProgressColor);
        // This local variable hides the startAngle field; calStartAngle still reads the field. The
        // marker is intervalAngle degrees wide.
        float startAngle = calStartAngle(minDuration);
        canvas.drawArc(oval, startAngle, intervalAngle, false, paint);

        if(segmentList != null && !segmentList.isEmpty()){
            // Reset on each draw. It adds up each segment's arc and the gap after it, so
            // calWrapAngle can clip the segments to one full turn.
            mDrawedAngle = 0;
            startAngle = calStartAngle(0);

            for(int i = 0; i < segmentList.size(); i++){
                float segmentLenght = segmentList.get(i);
                if(segmentLenght == 0){
                    continue;
                }

                //画段
                paint.setColor(roundProgressColor);
                // During a delete, only the last segment takes deleteConfirmColor; the others keep
                // roundProgressColor.
                if(isDeleting.get()){
                    if(i == (segmentList.size()-1)){
                        paint.setColor(deleteConfirmColor);
                    }
                }

                float wrapAngle = calWrapAngle(segmentLenght);
                // Skips segments once a full turn has been used up, because calWrapAngle then
                // returns 0 or less.
                if(wrapAngle <= 0){
                    continue;
                }

                canvas.drawArc(oval, startAngle, wrapAngle, false, paint);
                mDrawedAngle += (intervalAngle + wrapAngle);
                // Example: with startAngle 1 and a first segment of 10000 out of 30000, the arc is
                // 120 degrees, and the next one starts at 1 + 1 + 120 = 122.
                startAngle = (startAngle + (intervalAngle + wrapAngle) ) % 360;
            }
        }
    }

    public int getCricleColor(){
        return roundColor;
    }

    public void setCricleColor(int cricleColor){
        // These setters do not redraw; the change shows at the next invalidate. setMinDuration and
        // setIsDeleting are the ones that do redraw.
        this.roundColor = cricleColor;
    }

    public int getCricleProgressColor(){
        return roundProgressColor;
    }

    public void setCricleProgressColor(int cricleProgressColor){
        this.roundProgressColor = cricleProgressColor;
    }

    public float getRoundWidth(){
        return roundWidth;
    }

    public void setRoundWidth(float roundWidth){
        this.roundWidth = roundWidth;
    }

    public void setMaxDuration(float max){
        this.maxDuration = max;
    }

    public float getMaxDuration(){
        return this.maxDuration;
    }

    public float getMinDuration(){
        return this.minDuration;
    }

    public void setMinDuration(float min){
        // Capped at maxDuration so the marker never goes past the full circle.
        this.minDuration = min > maxDuration ? maxDuration : min ;
        postInvalidate();
    }

    public void setIsDeleting(boolean flag){
        this.isDeleting.set(flag);
        postInvalidate();
    }

    public void setStartAngle(float angle){
        this.startAngle = angle;
    }

    /**
     * Example: startAngle 1, duration 3000, max 30000 gives 36 + 1 = 37. Durations past the max
     * are capped, and a startAngle of 360 or more has one full turn subtracted.
     */
    private float calStartAngle(float currentDuration){
        float angleDuration = MAX_ANGLE * (currentDuration > maxDuration ? maxDuration : currentDuration) / maxDuration;
        angleDuration += this.startAngle;
        if(this.startAngle >= MAX_ANGLE){
            angleDuration -= MAX_ANGLE;
        }
        return angleDuration;
    }

    /**
     * Cuts the arc so the total never goes past 360. Example: if 300 degrees are already drawn and
     * the segment maps to 120, it returns 60.
     */
    private float calWrapAngle(float currentDuration){
        float angleDuration = MAX_ANGLE * (currentDuration > maxDuration ? maxDuration : currentDuration) / maxDuration;
        if(mDrawedAngle + angleDuration > MAX_ANGLE){
            angleDuration = MAX_ANGLE - mDrawedAngle;
        }
        return angleDuration;
    }
}

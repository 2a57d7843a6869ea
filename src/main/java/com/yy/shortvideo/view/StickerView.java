/*
 * Builds an on-screen animated sticker from a folder of PNG frames in the assets, and lets the
 * user drag, resize, rotate and path-record it inside a bounding rect. The constructor loads the
 * frames into a looping AnimationDrawable. It sizes the view from the sticker's video-space size
 * divided by StickerManager's screen-to-video ratio, plus a 24dp button margin, and places it by
 * its center. Each center change goes through setCenterX/setCenterY, which also store the center
 * mapped to video coordinates. In path mode, drags record center points sampled every 100 ms into
 * parallel screen and video lists, and the end time is set when the finger lifts.
 * getActualVideoScaleRatioX/Y turn the on-screen scale back into a scale for the real frames.
 */
package com.yy.shortvideo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.yy.shortvideo.R;
import com.yy.shortvideo.entity.Sticker;
import com.yy.shortvideo.model.ScreenManager;
import com.yy.shortvideo.model.StickerManager;
import com.yy.shortvideo.utils.BMPUtil;
import com.yy.shortvideo.utils.GifUtil;
import com.yy.shortvideo.utils.Log;
import com.yy.shortvideo.utils.OnSingleClickListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StickerView extends RelativeLayout {

    private static final String TAG = "StickerView";
    /**
     * Sampling step for the moving path. A longer gap is filled with repeated points, so each
     * stored point stands for about 100 ms.
     */
    public static final int MOVING_PATH_SAMPLE_DURATION_MS = 100;
    
    /**
     * True while path-recording mode is on. The path button toggles it, and it is cleared when a
     * path drag ends.
     */
    private boolean isPathPressed;
    /**
     * While set, onTouchEvent returns false at once.
     */
    private boolean isLocked;
    private ImageView mGifImageView;
    private ImageView buttonGifClose;
    private ImageView buttonGifResize;
    private ImageView buttonGifPath;
    private ImageView mGifFrame;
    private TextImageView buttonGifCover;
    private ArrayList<String> mPngPathList = new ArrayList<String>();
    /**
     * Current view size in px, including the 24dp button margin, and changed by resizing. It stays
     * -1 unless a PNG frame is loaded.
     */
    private int mWidth = -1;
    private int mHeight = -1;
    /**
     * View size at construction, the base for the resize limits and for mScaleRatio.
     */
    private int mOriginWidth = 0;
    private int mOriginHeight = 0;
    private int mCenterX;
    private int mCenterY;
    /**
     * Video-space copy of mCenterX/mCenterY, kept in step by setCenterX/setCenterY.
     */
    private int mVideoCenterX;
    private int mVideoCenterY;
    /**
     * Frame size in screen px after division by the screen-to-video ratio.
     */
    private int mOriginGifWidth = 0;
    private int mOriginGifHeight = 0;
    private int mGifWidth = 0;
    private int mGifHeight = 0;
    private long mStartTimeMs = 0;
    /**
     * -1 until a path drag ends and stores the drag's duration.
     */
    private long mEndTimeMs = -1;
    private double mScaleRatio = 1;
    /**
     * Sticker video width over the PNG's pixel width. For example, a video width of 200 with a 100
     * px PNG gives 2.0.
     */
    private double mVideoToActualScaleRatioX = 1;
    private double mVideoToActualScaleRatioY = 1;
    /**
     * Per-frame display time in ms, derived from the sticker's frame rate with a floor of 66.
     */
    private int mFrameDuration = 10;

    /**
     * Parallel lists: addStickerPoint appends to both, so index i is the same point in screen and
     * in video space.
     */
    private List<Point> mMovingPathPoints = new ArrayList<Point>();
    private ArrayList<Point> mMovingVideoPathPoints = new ArrayList<Point>();
    
    public long mStartMovingTime;
    public long mLastRecordTime;
    
    private AnimationDrawable mAnimationDrawable;
    /**
     * Raw touch position of the previous event. Each MOVE or UP moves the view by the delta since
     * then.
     */
    float gifOriginalRawX;
    float gifOriginalRawY;
    float startAngle;
    /**
     * Baseline finger distance for a resize gesture. A value of -1 or less means the next MOVE
     * captures a new baseline.
     */
    float startRatio = -1;
    /**
     * Resize caps: twice the screen size in each direction.
     */
    int gifMaxWidth = ScreenManager.getInstance().getWidthPixels() * 2;
    int gifMaxHeight = ScreenManager.getInstance().getHeightPixels() * 2;
    public static final int STICKER_DISTANCE_DP = 40;
    /**
     * Area the sticker is kept in by fixX/fixY.
     */
    private Rect rect;
    
    /**
     * Inflates the layout, loads the frames, sizes and places the view, and wires the buttons. It
     * then takes a new id from StickerManager for the view and sets it as the tag of the image
     * view and the close, path and resize buttons.
     */
    public StickerView(Context context, Sticker sticker, Rect rect) {
        super(context);
        this.rect = rect;
        double screenToVideoRatio = StickerManager.getInstance().getScreenToVideoRatio();
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.photograph_gif, this, true);

        // Integer division, so a frame rate of 0 throws ArithmeticException. For example, 30 fps
        // gives 33 ms, which is raised to 66, so playback never exceeds about 15 fps.
        mFrameDuration = 1000 / sticker.getPngFrameRate();
        if (mFrameDuration < 66) {
            mFrameDuration = 66;
        }
        mGifWidth = sticker.getWidth();
        mGifHeight = sticker.getHeight();
        int actualWidth = -1;
        int actualHeight = -1;

        mGifImageView = (ImageView) findViewById(R.id.gif_webview);
        try {
            String rootPath = sticker.getPath();
            // Only names ending in .png (any case) become frames, in the order the asset listing
            // returns them.
            String[] files = context.getAssets().list(rootPath);

            mAnimationDrawable = new AnimationDrawable();
            for (String file : files) {
                String pngPath = rootPath + File.separator + file;
                if (pngPath.toLowerCase().endsWith(".png")) {
                    mPngPathList.add(pngPath);
                    Bitmap bmp = BMPUtil.getBitmapFromAsset(context, pngPath);
                    // Only the first frame sets the sizes. For example, a sticker of 300x200 with
                    // a ratio of 1.5 gives a 200x133 frame area, and the view adds 24dp to each
                    // side.
                    if (actualWidth <= 0) {
                        actualWidth = bmp.getWidth();
                        actualHeight = bmp.getHeight();

                        mVideoToActualScaleRatioX = (double) mGifWidth / actualWidth;
                        mVideoToActualScaleRatioY = (double) mGifHeight / actualHeight;

                        mOriginGifWidth = mGifWidth = (int)(mGifWidth / screenToVideoRatio);
                        mOriginGifHeight = mGifHeight = (int)(mGifHeight / screenToVideoRatio);

                        mOriginWidth = mWidth = mGifWidth + ScreenManager.getInstance().dpToPx(24);
                        mOriginHeight = mHeight = mGifHeight + ScreenManager.getInstance().dpToPx(24);
                    }
                    // frames are scaled to a fixed width of 240 px
                    final int GIF_FIX_LENGTH_PX = 240;
                    // Keeps the view's aspect ratio, margin included. For example, mWidth 300 and
                    // mHeight 200 give 240 * 200 / 300 = 160.
                    int zoomHeight = (int) (GIF_FIX_LENGTH_PX * 1f / mWidth * mHeight);
                    Bitmap zoomBmp = Bitmap.createScaledBitmap(bmp, GIF_FIX_LENGTH_PX,
                            zoomHeight, true);
                    // createScaledBitmap can hand back the same bitmap, so the source is recycled
                    // only when a new one was made.
                    if (zoomBmp != bmp) bmp.recycle();
                    Drawable newDrawable = new BitmapDrawable(getResources(), zoomBmp);
                    mAnimationDrawable.addFrame(newDrawable, mFrameDuration);
                }
            }

            mAnimationDrawable.setOneShot(false);
            mGifImageView.setImageDrawable(mAnimationDrawable);

            AnimationDrawable animation = (AnimationDrawable) mGifImageView.getDrawable();
            animation.start();
        } catch (IOException e) {
            Log.e(TAG, "Failed to clone new sticker view:" + e.getMessage());
        }

        Log.e(TAG, "sticker size:" + mWidth + "x" + mHeight + "; " + actualWidth + "x" + actualHeight);
        Log.e(TAG, "scaleRatio:" + mVideoToActualScaleRatioX + "/"
                + mVideoToActualScaleRatioY);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mWidth, mHeight);
        setLayoutParams(lp);
        // The sticker's x and y are a video-space center, so they are divided to get screen px.
        // The view's top-left is then the center minus half the size.
        int centerX = (int) (sticker.getX() / screenToVideoRatio);
        int centerY = (int) (sticker.getY() / screenToVideoRatio);
        setCenterX(centerX);
        setCenterY(centerY);

        setX(centerX - mWidth / 2);
        setY(centerY - mHeight / 2);
        setRotation(0);

        buttonGifClose = (ImageView) findViewById(R.id.button_gif_close);
        buttonGifResize = (ImageView) findViewById(R.id.button_gif_resize);
        buttonGifPath = (ImageView) findViewById(R.id.button_gif_path);
        mGifFrame = (ImageView) findViewById(R.id.button_frame);

        buttonGifResize.setOnTouchListener(gifResizeListener);

        buttonGifCover = (TextImageView) findViewById(R.id.button_gif_path_cover);
        // Alpha 100 out of 255 keeps the cover semi-transparent over the sticker.
        buttonGifCover.setBackgroundColor(getResources().getColor(R.color.photograph_progress));
        buttonGifCover.getBackground().setAlpha(100);
        buttonGifCover.setText(getResources().getString(R.string.drag_to_path));

        // Path mode on hides the close, resize and path buttons and shows the drag hint cover. Off
        // restores them and hides the cover. The frame stays visible either way.
        buttonGifPath.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void onClicked(View v) {
                isPathPressed = !isPathPressed;
                if (isPathPressed) {
                    buttonGifClose.setVisibility(View.INVISIBLE);
                    buttonGifResize.setVisibility(View.INVISIBLE);
                    buttonGifCover.setVisibility(View.VISIBLE);
                    buttonGifPath.setVisibility(View.INVISIBLE);
                    mGifFrame.setVisibility(View.VISIBLE);
                } else {
                    buttonGifClose.setVisibility(View.VISIBLE);
                    buttonGifResize.setVisibility(View.VISIBLE);
                    buttonGifCover.setVisibility(View.INVISIBLE);
                    buttonGifPath.setVisibility(View.VISIBLE);
                    mGifFrame.setVisibility(View.VISIBLE);
                }
            }
        });

        // The shared id lets the sticker be identified from any of these child views by tag.
        int stickerId = StickerManager.getInstance().getNewStickerId();
        setId(stickerId);
        mGifImageView.setTag(stickerId);
        buttonGifClose.setTag(stickerId);
        buttonGifPath.setTag(stickerId);
        buttonGifResize.setTag(stickerId);
    }

    public ImageView getmGifImageView() {
        return mGifImageView;
    }

    public ImageView getCloseButton() {
        return buttonGifClose;
    }

    /**
     * Sets only the mode flag; button visibility is left unchanged.
     */
    public void setPress(boolean isPress) {
        isPathPressed = isPress;
    }

    /**
     * Hides every control and clears the border background, leaving just the animation.
     */
    public void deselectSticker() {
        buttonGifClose.setVisibility(View.INVISIBLE);
        buttonGifResize.setVisibility(View.INVISIBLE);
        buttonGifPath.setVisibility(View.INVISIBLE);
        buttonGifCover.setVisibility(View.INVISIBLE);
        mGifFrame.setVisibility(View.INVISIBLE);
        findViewById(R.id.rlayout_gif_border).setBackgroundColor(getResources().getColor(R.color.transparent));
    }

    /**
     * Brings the sticker to the front and shows the controls for the current mode. In path mode it
     * leaves the cover's visibility as it is.
     */
    public void onStickerPressed() {
        bringToFront();
        if (isPathPressed) {
            buttonGifClose.setVisibility(View.INVISIBLE);
            buttonGifResize.setVisibility(View.INVISIBLE);
            buttonGifPath.setVisibility(View.INVISIBLE);
            mGifFrame.setVisibility(View.VISIBLE);
        } else {
            buttonGifClose.setVisibility(View.VISIBLE);
            buttonGifResize.setVisibility(View.VISIBLE);
            buttonGifPath.setVisibility(View.VISIBLE);
            mGifFrame.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resize handle: scales and rotates the view about its stored center, relative to a baseline
     * taken on the first MOVE of each gesture.
     */
    View.OnTouchListener gifResizeListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ViewGroup.LayoutParams lp = getLayoutParams();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Forces the next MOVE to record a new baseline angle and distance.
                startRatio = -1;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {

            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                float x1 = event.getRawX();
                float y1 = event.getRawY();
                float x2 = getCenterX();
                float y2 = getCenterY();
                // Bottom-right corner of the view, passed to GifUtil.getAngle with the finger and
                // center points.
                float x3 = getX() + lp.width;
                float y3 = getY() + lp.height;
                float halfWidth = mWidth / 2f;
                float halfHeight = mHeight / 2f;
                if (startRatio <= 0) {
                    startAngle = GifUtil.getAngle(x1, y1, x2, y2, x3, y3);
                    // Finger-to-center distance in units of the half-diagonal. For example, half
                    // sizes of 150 and 100 give a half-diagonal of about 180.3, so a finger 270 px
                    // away gives 1.5.
                    startRatio = (float) (Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2)
                            * (y1 - y2)) / Math.sqrt(halfWidth * halfWidth + halfHeight
                            * halfHeight));
                } else {
                    float angle = GifUtil.getAngle(x1, y1, x2, y2, x3, y3);
                    // Rotation is relative to the starting angle, so the view does not jump when
                    // the gesture begins.
                    setRotation(angle - startAngle);
                    float ratio = (float) (Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2)
                            * (y1 - y2)) / Math.sqrt(halfWidth * halfWidth + halfHeight
                            * halfHeight));
                    ratio = ratio / startRatio;
                    // Int compound assignment truncates; mWidth 300 and ratio 1.1 give 330.
                    mWidth *= ratio;
                    mHeight *= ratio;
                    lp.width = mWidth;
                    lp.height = mHeight;
                    setLayoutParams(lp);
                    // Uses the half sizes from before scaling, so the view grows about the stored
                    // center.
                    float newx = x2 - ratio * halfWidth;
                    float newy = y2 - ratio * halfHeight;
                    setX(newx);
                    setY(newy);

                    // The total scale against the construction size is clamped to at least 0.3. It
                    // is also capped by gifMaxWidth, and by gifMaxHeight only when the width is
                    // within its cap. For example, an origin of 300 shrunk to 80 gives 0.267,
                    // which becomes 0.3, or 90 px.
                    ratio = (float) lp.width / mOriginWidth;
                    boolean isAdjusted = false;
                    if (ratio < 0.3f) {
                        ratio = 0.3f;
                        isAdjusted = true;
                    } else if (mWidth > gifMaxWidth) {
                        ratio = (float) gifMaxWidth / mOriginWidth;
                        isAdjusted = true;
                    } else if (mHeight > gifMaxHeight) {
                        ratio = (float) gifMaxHeight / mOriginHeight;
                        isAdjusted = true;
                    }

                    // When clamped, the size is rebuilt from the origin size times the clamped
                    // ratio and the view is recentered.
                    if (isAdjusted) {
                        mWidth = (int)(mOriginWidth * ratio);
                        mHeight = (int)(mOriginHeight * ratio);
                        lp.width = mWidth;
                        lp.height = mHeight;
                        setLayoutParams(lp);
                        newx = x2 - mWidth / 2;
                        newy = y2 - mHeight / 2;
                        setX(newx);
                        setY(newy);
                    }

                    // Stores the clamped ratio, or the unclamped one, for getScaleRatio and the
                    // actual video scale methods.
                    setScaleRatio(ratio);
                }
            }
            return true;
        }
    };

    /**
     * Not an override of View.onTouchEvent, because of the extra View parameter, so the owner must
     * forward events here. Each event first deselects all stickers and reselects this one.
     */
    public boolean onTouchEvent(View v, MotionEvent event) {
        if (isLocked)
            return false;

        StickerManager.getInstance()
                .deselectedAllStickerViews();

        onStickerPressed();
 
	    float rawX = event.getRawX();
	    float rawY = event.getRawY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            gifOriginalRawX = rawX; 
            gifOriginalRawY = rawY;

            // Starts a new path: old points are dropped and the current center is forced in as the
            // first point.
            if (isPathPressed) {
                clearPathPoints();
                mStartMovingTime = System.currentTimeMillis();
                mLastRecordTime = mStartMovingTime;
                saveMovingPathCoordinate(mCenterX, mCenterY, true);
            }

            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float dx = rawX - gifOriginalRawX;
            float dy = rawY - gifOriginalRawY;
            gifOriginalRawX = rawX;
            gifOriginalRawY = rawY;

            // UP applies the last delta without clamping, unlike MOVE.
            setX(getX() + dx);
            setY(getY() + dy);
            
            int gifCenterX = (int)getX() + mWidth / 2;
            int gifCenterY = (int)getY() + mHeight / 2;
            setCenterX(gifCenterX);
            setCenterY(gifCenterY);
            
            if (isPathPressed) {
                // The end time is the drag's duration in ms. The final center is forced into the
                // path, and path mode ends.
                long duration = System.currentTimeMillis() - mStartMovingTime;
                setEndTimeMs(duration);

                saveMovingPathCoordinate(gifCenterX, gifCenterY, true);
                Log.v(TAG, "end time:" + duration);
                setPress(false);
                buttonGifCover.setVisibility(View.INVISIBLE);
            } else {
                // A drag outside path mode discards any previously recorded path.
                clearPathPoints();
            }
            buttonGifClose.setVisibility(View.VISIBLE);
            buttonGifResize.setVisibility(View.VISIBLE);
            buttonGifPath.setVisibility(View.VISIBLE);
            mGifFrame.setVisibility(View.VISIBLE);
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float dx = rawX - gifOriginalRawX;
            float dy = rawY - gifOriginalRawY;
            gifOriginalRawX = rawX; 
            gifOriginalRawY = rawY;

            // Clamped so that at least 40dp of the view stays inside rect.
            setX(fixX(getX() + dx));
            setY(fixY(getY() + dy));
            
            // The center is the top-left plus half the current size; the int cast truncates.
            int gifCenterX = (int)getX() + mWidth / 2;
            int gifCenterY = (int)getY() + mHeight / 2;
            setCenterX(gifCenterX);
            setCenterY(gifCenterY);
            
            if (isPathPressed) {
                saveMovingPathCoordinate(gifCenterX, gifCenterY, false);
            }

            return true;
        }

        return false;
    }
    
    /**
     * A forced call adds one point. Otherwise a point is added only after at least 100 ms,
     * repeated round(diff / 100) times; for example, diff 260 gives 2.6, so 3 copies. The same
     * Point object is appended for each copy.
     */
    public void saveMovingPathCoordinate(int centerX, int centerY, boolean forceSave) {
        long currentTime = System.currentTimeMillis();

        long savePointsCount = 1;
        boolean needRecordPoint = false;
        if (!forceSave) {
            long diff = currentTime - mLastRecordTime;
            if (diff >= MOVING_PATH_SAMPLE_DURATION_MS) {
                savePointsCount = Math.round(diff / (float) MOVING_PATH_SAMPLE_DURATION_MS);
                needRecordPoint = true;
            }
        }

        if (forceSave || needRecordPoint) {
            Point point = new Point();
            point.set(centerX, centerY);
            for (long i = 0; i < savePointsCount; i++) {
                addStickerPoint(point);
                Log.v(TAG, "path record:" + mCenterX + "," + mCenterY);
            }
            // The clock resets only when something was recorded, so short gaps add up toward the
            // next sample.
            mLastRecordTime = currentTime;
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Stops the frame animation while hidden and restarts it when the view is shown again.
        if (visibility == View.GONE || visibility == View.INVISIBLE) {
            mAnimationDrawable.stop();
        } else {
            mAnimationDrawable.start();
        }
        super.setVisibility(visibility);
    }
    
    public int getCenterX() {
        return mCenterX;
    }

    public int getCenterY() {
        return mCenterY;
    }
    
    public int getVideoCenterX() {
        return mVideoCenterX;
    }

    public int getVideoCenterY() {
        return mVideoCenterY;
    }

    /**
     * Each screen center change also refreshes the video-space center through StickerManager's
     * mapping.
     */
    public void setCenterX(int centerX) {
        mCenterX = centerX;
        mVideoCenterX = StickerManager.getInstance().mapToVideoX(mCenterX);
    }

    public void setCenterY(int centerY) {
        mCenterY = centerY;
        mVideoCenterY = StickerManager.getInstance().mapToVideoY(mCenterY);
    }

    /**
     * Returns the live list, so a caller's changes affect this sticker's path.
     */
    public ArrayList<Point> getMovingVideoPathPoints() {
        return mMovingVideoPathPoints;
    }

    public void clearPathPoints() {
        mMovingPathPoints.clear();
        mMovingVideoPathPoints.clear();
    }

    /**
     * The video point is mapped when it is added, so later mapping changes do not alter stored
     * points.
     */
    public void addStickerPoint(Point point) {
        mMovingPathPoints.add(point);
        StickerManager stickerManager = StickerManager.getInstance();
        Point videoPathPoint = new Point(stickerManager.mapToVideoX(point.x), 
                stickerManager.mapToVideoY(point.y));
        mMovingVideoPathPoints.add(videoPathPoint);
    }
    
    public long getStartTimeMs() {
        return mStartTimeMs;
    }

    public void setStartTimeMs(long startTimeMs) {
        mStartTimeMs = startTimeMs;
    }

    public long getEndTimeMs() {
        return mEndTimeMs;
    }

    public void setEndTimeMs(long endTimeMs) {
        mEndTimeMs = endTimeMs;
    }

    public double getScaleRatio() {
        return mScaleRatio;
    }

    public double getActualVideoScaleRatioX() {
    	/* The view size includes the button margin,
    	 * so subtract the margin pixels to get the scale of the actual gif.
    	 */ 
    	int magin = ScreenManager.getInstance().dpToPx(24);
        // For example, if 24dp is 72 px, mOriginWidth is 372 and the scale is 2, this gives (744 -
        // 72) / 300 = 2.24, times mVideoToActualScaleRatioX.
        return (mScaleRatio * mOriginWidth - magin) / (mOriginWidth - magin) * mVideoToActualScaleRatioX;
    }

    public double getActualVideoScaleRatioY() {
        int magin = ScreenManager.getInstance().dpToPx(24);
        return (mScaleRatio * mOriginHeight - magin) / (mOriginHeight - magin) * mVideoToActualScaleRatioY;
    }

    public void setScaleRatio(double scaleRatio) {
        mScaleRatio = scaleRatio;
    }

    public ArrayList<String> getPngPathList() {
        return mPngPathList;
    }

    public int getStickerWidth() {
        return mWidth;
    }

    public int getStickerHeight() {
        return mHeight;
    }

    public int getFrameDurationMs() {
        return mFrameDuration;
    }

    /**
     * Must be the last call on this sticker: later setVisibility calls and getmGifImageView have
     * no drawable or image view left.
     */
    public void release() {
        mPngPathList.clear();
        mAnimationDrawable.stop();
        mAnimationDrawable = null;
        mGifImageView.setImageDrawable(null);
        mGifImageView = null;
    }

    public void setLock(boolean isLocked) {
        this.isLocked = isLocked;
    }

    public boolean getIsLocked() {
        return isLocked;
    }
    
    /**
     * Keeps the right edge at least 40dp right of rect.left and the left edge at most 40dp left of
     * rect.right. For example, with rect.left 0, 40dp as 120 px, mWidth 300 and x -250, 50 < 120
     * gives x = -180.
     */
    public float fixX(float x) {
        if (mWidth + x - rect.left < ScreenManager.getInstance().dpToPx(STICKER_DISTANCE_DP))
            x = (rect.left + ScreenManager.getInstance().dpToPx(STICKER_DISTANCE_DP)) - mWidth;
        else if (x > rect.right - ScreenManager.getInstance().dpToPx(STICKER_DISTANCE_DP))
            x = rect.right - ScreenManager.getInstance().dpToPx(STICKER_DISTANCE_DP);
        return x;
    }
    
    /**
     * Same rule vertically: the bottom stays 40dp below rect.top, and the top stays 40dp above
     * rect.bottom.
     */
    public float fixY(float y) {
        if (mHeight + y - rect.top < ScreenManager.getInstance().dpToPx(STICKER_DISTANCE_DP)) 
            y = (rect.top + ScreenManager.getInstance().dpToPx(STICKER_DISTANCE_DP)) - mHeight;
        else if (y > rect.bottom - ScreenManager.getInstance().dpToPx(STICKER_DISTANCE_DP))
            y = rect.bottom - ScreenManager.getInstance().dpToPx(STICKER_DISTANCE_DP);
        return y;
    }
}

/*
 * Lets the user choose a region and time range of a video and export it as a square crop. onCreate
 * loads the video into a MediaPlayer, then createView sizes the SurfaceView through
 * calculateSurfaceSize, places it behind a white frame around a selection window, builds a
 * duration label and a thumbnail strip, and getBitmapsFromVideo starts a background thread that
 * fills the strip. Dragging shifts the video along one axis and keeps selectionXorY up to date;
 * generateSelectedVideo turns that on-screen offset back into video pixels and hands the crop and
 * time range to VideoProcessor. mHandler carries thumbnails and the end-of-selection stop signal
 * onto the UI thread, while the decode and process callbacks drive the progress dialog and close
 * the activity.
 */
package com.yy.shortvideo.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.yy.shortvideo.R;
import com.yy.shortvideo.callback.ProgressDialogCancelCallback;
import com.yy.shortvideo.callback.VideoDecodeFrameCallback;
import com.yy.shortvideo.callback.VideoProcessCallback;
import com.yy.shortvideo.mediacodec.VideoProcessor;
import com.yy.shortvideo.mediacodec.opengl.OutputSurface;
import com.yy.shortvideo.model.ScreenManager;
import com.yy.shortvideo.utils.ImageUtil;
import com.yy.shortvideo.utils.Log;
import com.yy.shortvideo.utils.OnSingleClickListener;
import com.yy.shortvideo.utils.ProgressDialogUtil;
import com.yy.shortvideo.utils.VideoAudioUtil;
import com.yy.shortvideo.utils.VideoTimeUtil;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import lombok.SneakyThrows;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class CuttingVideoActivity extends BaseActivity {
    private static final String TAG = "Activity";

    /**
     * Message codes for mHandler: a thumbnail is ready (index in arg1, bitmap in obj), or the
     * selected playback span has ended.
     */
    private static final int MSG_GETAPICTURE = 0;
    private static final int MSG_STOPVIDEO = 2;

    /**
     * Number of thumbnail cells; createView loops one step further to add a white edge square
     * after the last cell.
     */
    private static final int BITMAP_NUMBER = 10;
    private static final int BITMAP_SIZE = 100;

    /**
     * Tap detection in onTouchEvent: an up event within 100 px of the down point on each axis and
     * within 200 ms of it counts as a tap and toggles playback.
     */
    private static final int MAX_DISTANCE_FOR_CLICK = 100;
    private static final int MAX_CLICK_INTERVAL_MS = 200;

    // widget
    private MediaPlayer mediaPlayer;
    private String videoUrl;
    private SurfaceView surfaceView;
    private ImageButton addCuttingBtn;
    private ImageButton backBtn;
    private Resources mResource = null;

    // parameter
    private int seekBarMin = 0;
    /**
     * Selection range in milliseconds; createView sets seekBarMax to the full duration and nothing
     * in this class changes seekBarMin from 0.
     */
    private int seekBarMax = 0;
    /**
     * Set by interruptThread; the thumbnail loop checks it before each frame and again after
     * scaling, so no message is posted once it is set.
     */
    private boolean exitThread = false;
    private Thread getBitmapThread = null;
    private ImageView[] imageViews = new ImageView[BITMAP_NUMBER];
    private Bitmap[] bitmaps = new Bitmap[BITMAP_NUMBER];

    /**
     * Set when a touch starts on the surface layout and cleared on ACTION_UP; only while it is set
     * do ACTION_MOVE events drag the video.
     */
    private boolean surfaceviewTouchFlag = false;

    /**
     * Start and length of the range being exported, in ms; onFrameDecoded uses both to compute the
     * percentage.
     */
    private long mStartProcessingTimeMs;
    private long mProcessingDurationMs = 0;

    private GifDrawable mOrientationGifButton = null;
    /**
     * Becomes false once the user taps the hint, so later code never restarts its animation.
     */
    private boolean mGifButtonShow = true;

    private int screenHeight;
    /**
     * One of the SurfaceViewMoveDirection constants: vertical for portrait sources, horizontal
     * otherwise.
     */
    private int surfaceViewMoveDirection;

    private int touchState = 0;
    /**
     * Top-left of the surface view inside the layout, in pixels; -1 until createView positions it.
     */
    private int surfaceViewX = -1;
    private int surfaceViewY = -1;
    private int surfaceViewWidth;
    private int surfaceViewHeight;
    /**
     * Height of the selection window (ScreenManager's ratio height times 0.7) and its width at a
     * 3:4 ratio; drags are clamped against these.
     */
    private int windowHeight;
    private int windowWidth;
    private int screenWidth;
    /**
     * Whether the video was scaled to fit the screen, and by what factor; zoomRatio stays 0.0 when
     * the source already matches exactly.
     */
    private boolean needZoom = false;
    private double zoomRatio = 0.0;
    /**
     * Offset of the video's leading edge from the selection window along the movable axis, zero or
     * negative; generateSelectedVideo negates it to get the crop origin.
     */
    private int selectionXorY = 0;
    private double dpiRate = 1.0;

    /**
     * Pointer position at the previous move event; lastX of -1 means the next move only records a
     * position.
     */
    private int lastX = -1, lastY = -1;

    private String mTempFileName;

    private TextView selectedDurationTv;

    private float mVideoDurationSecond;

    /**
     * Display-fitted video size; the mReal pair keeps the source pixel size for the export math.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    private int mRealVideoWidth;
    private int mRealVideoHeight;

    /**
     * Posts MSG_STOPVIDEO once the selection length has played; cancelled on pause, on stop and in
     * onDestroy.
     */
    private Timer timer = null;

    /**
     * Down time and position, compared with the up event to tell a tap from a drag.
     */
    private long lastClickMillis;
    private int downX;
    private int downY;

    /**
     * Axis along which a drag may move the surface view.
     */
    class SurfaceViewMoveDirection {
        public static final int NoMove = 0;
        public static final int MoveHorizontal = 1;
        public static final int MoveVertical = 2;
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 下面1行代码隐藏标题栏
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        mResource = getResources();

        Intent intent = getIntent();
        videoUrl = intent.getStringExtra("VideoUrl");
        // getVideoDuration returns milliseconds and the division is integer, so whole seconds are
        // kept: 12345 ms becomes 12.0.
        mVideoDurationSecond = VideoAudioUtil.getVideoDuration(videoUrl) / 1000;

        mTempFileName = intent.getStringExtra("TempFileName");

        setContentView(R.layout.cutting_video);

        // 初始化view
        addCuttingBtn = findViewById(R.id.ib_add_cutting_video);
        backBtn = findViewById(R.id.ib_cutting_video_back);

        addCuttingBtn.setOnClickListener(singleClickListener);
        backBtn.setOnClickListener(singleClickListener);

        mediaPlayer = new MediaPlayer();

        // 将视频载入mediaPlayer
        try {
            // Prepared here so calculateSurfaceSize can read the video width and height before the
            // surface exists; on failure onCreate returns before building any views or starting
            // the thumbnail thread.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(videoUrl);
            mediaPlayer.prepare();
        } catch (Exception e) {
            Log.e(TAG, "Failed to open video:" + e.getMessage());
            return;
        }

        surfaceView = new SurfaceView(CuttingVideoActivity.this);

        // The player can only render once the surface exists, so it is reset and prepared again
        // here with the display attached, rewound to 0, and the total duration is shown; any
        // exception is swallowed.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            public void surfaceDestroyed(SurfaceHolder holder) {

            }

            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(videoUrl);
                    mediaPlayer.setDisplay(surfaceView.getHolder());
                    mediaPlayer.prepare();
                    mediaPlayer.seekTo(0);

                    selectedDurationTv.setText(VideoTimeUtil.getHMS(mediaPlayer.getDuration()));
                } catch (Exception e) {
                }
            }

            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }
        });

        createView();
        getBitmapsFromVideo();
    }

    /**
     * Fits the video to the screen and centres it in the selection window. Portrait sources
     * (width/height below 1) are scaled to screenWidth and move vertically; others are scaled to
     * windowHeight and move horizontally. Example: 720x1280 with screenWidth 1080 and windowHeight
     * 1440 gives zoomRatio 1.5, a 1080x1920 view and selectionXorY -240; after the 0.7 shrink the
     * view is 756x1344, the window 1008 high and 756 wide, and selectionXorY -168.
     */
    private void calculateSurfaceSize() {
        ScreenManager screenManager = ScreenManager.getInstance();
        screenWidth = screenManager.getWidthPixels();
        screenHeight = screenManager.getHeightPixels();
        windowHeight = screenManager.getHeightWithRatio();

        mRealVideoWidth = mVideoWidth = mediaPlayer.getVideoWidth();
        mRealVideoHeight = mVideoHeight = mediaPlayer.getVideoHeight();
        double radioRatio = (double) mVideoWidth / mVideoHeight;
        double ratio = 1;
        Log.e(TAG, "video size:" + String.valueOf(mRealVideoWidth) + "/" + String.valueOf(mRealVideoHeight));
        Log.d(TAG, "video ratio:" + String.valueOf(radioRatio) + ":" + String.valueOf(ratio));

        if (mVideoWidth == screenWidth && mVideoHeight == windowHeight) {
            needZoom = false;
        } else {
            needZoom = true;
            if (radioRatio < ratio) {
                zoomRatio = (double) screenWidth / mVideoWidth;
                mVideoWidth = screenWidth;
                mVideoHeight = (int) (mVideoHeight * zoomRatio);
            } else {
                zoomRatio = (double) windowHeight / mVideoHeight;
                mVideoHeight = windowHeight;
                mVideoWidth = (int) (mVideoWidth * zoomRatio);
            }
            Log.d(TAG, "zoom ratio:" + String.valueOf(zoomRatio));
        }

        if (radioRatio < ratio) {
            Log.d(TAG, "1");
            surfaceViewMoveDirection = SurfaceViewMoveDirection.MoveVertical;

            surfaceViewWidth = screenWidth;
            surfaceViewHeight = screenWidth * mVideoHeight / mVideoWidth;
            // Negative half of the overflow, so the video starts centred: (1920 - 1440) / 2 = 240
            // gives -240.
            selectionXorY = -(surfaceViewHeight - windowHeight) / 2;
        } else {
            Log.d(TAG, "2");
            surfaceViewMoveDirection = SurfaceViewMoveDirection.MoveHorizontal;

            surfaceViewHeight = windowHeight;
            surfaceViewWidth = windowHeight * mVideoWidth / mVideoHeight;
            selectionXorY = -(surfaceViewWidth - screenWidth) / 2;



        }

        // 调小
        surfaceViewHeight = (int) (surfaceViewHeight * 0.7);
        // The 0.7 factor leaves 15% of the screen width on each side, which is why createView and
        // onTouchEvent add 0.15 * screenWidth to horizontal positions.
        surfaceViewWidth = (int) (surfaceViewWidth * 0.7);

        windowHeight = (int) (windowHeight * 0.7);
        windowWidth = windowHeight * 3 / 4; // 3:4的比例
        selectionXorY = (int) (selectionXorY * 0.7);

        Log.d(TAG, "show size:" + String.valueOf(surfaceViewWidth) + "/" + String.valueOf(surfaceViewHeight));
    }

    private void createView() {
        calculateSurfaceSize();

        final FrameLayout surfaceLayout = findViewById(R.id.surface_layout);
        if (surfaceViewMoveDirection == SurfaceViewMoveDirection.MoveVertical) {
            // Vertical mode fixes x at the left margin and uses the offset as y; horizontal mode
            // shifts x by the offset plus the margin and fixes y at 0.
            surfaceViewX = (int) (screenWidth * 0.15);
            surfaceViewY = selectionXorY;
        } else {
            surfaceViewX = selectionXorY + (int) (screenWidth * 0.15);
            surfaceViewY = 0;
        }

        setViewPositon(surfaceView, surfaceViewX, surfaceViewY, surfaceViewWidth, surfaceViewHeight);
        surfaceLayout.addView(surfaceView, -1);

        // The orientation hint appears only when the source height/width ratio differs from 4:3 by
        // more than 0.003; 720x1280 gives 1.778, a difference of 0.444, so the hint is shown,
        // while 480x640 gives exactly 4/3 and is not.
        float sizeDiff =
            Math.abs((float) mRealVideoHeight / (float) mRealVideoWidth - 4.0f / 3.0f);
        if (sizeDiff > 0.003) {
            final GifImageView gifPhotoBtn = new GifImageView(CuttingVideoActivity.this);
            try {
                if (surfaceViewMoveDirection == SurfaceViewMoveDirection.MoveVertical) {
                    mOrientationGifButton = new GifDrawable(mResource, R.drawable.cutting_tips_vertical);
                } else {
                    mOrientationGifButton = new GifDrawable(mResource, R.drawable.cutting_tips);
                }
                gifPhotoBtn.setImageDrawable(mOrientationGifButton);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // A 210 px square centred horizontally on the screen and vertically on the selection
            // window.
            int circleDiameter = 210;
            setViewPositon(gifPhotoBtn, screenWidth / 2 - circleDiameter / 2, windowHeight / 2 - circleDiameter / 2, circleDiameter,
                circleDiameter);
            surfaceLayout.addView(gifPhotoBtn);
            gifPhotoBtn.bringToFront();

            // Tapping the hint hides it, stops and frees the animation and clears mGifButtonShow
            // so later code does not restart it.
            gifPhotoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mGifButtonShow = false;
                    if (mOrientationGifButton != null) {
                        gifPhotoBtn.setVisibility(View.INVISIBLE);
                        mOrientationGifButton.stop();
                        mOrientationGifButton.recycle();
                        mOrientationGifButton = null;
                    }
                }
            });
        }

        // Returns false so the touch is not consumed and the gesture still reaches onTouchEvent;
        // the flag marks it as starting on the video area.
        surfaceLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                surfaceviewTouchFlag = true;
                return false;
            }
        });

        // White strips paint the area below the window and the 15% side margins, framing the
        // 70%-wide window where the video shows.
        final FrameLayout bottomLayout = (FrameLayout) findViewById(R.id.bottom_layout);
        TextView tv = new TextView(this);
        TextView tvleft = new TextView(this);
        TextView tvright = new TextView(this);
        tv.setBackgroundColor(Color.WHITE);
        tvleft.setBackgroundColor(Color.WHITE);
        tvright.setBackgroundColor(Color.WHITE);
        setViewPositon(tv, 0, windowHeight, screenWidth, screenHeight - windowHeight);
        setViewPositon(tvleft, 0, 0, (int) (screenWidth * 0.15),  windowHeight);
        setViewPositon(tvright, (int) (screenWidth * 0.85), 0, (int) (screenWidth * 0.15), windowHeight);

        bottomLayout.addView(tv);
        bottomLayout.addView(tvleft);
        bottomLayout.addView(tvright);

        addCuttingBtn.bringToFront();

        ScreenManager screenManager = ScreenManager.getInstance();
        selectedDurationTv = new TextView(this);
        selectedDurationTv.setTextSize(screenManager.dpToPx(8));
        selectedDurationTv.setGravity(Gravity.CENTER);
        selectedDurationTv.setBackgroundColor(Color.WHITE);
        setViewPositon(selectedDurationTv, 0, windowHeight, screenWidth, screenManager.dpToPx(50));
        bottomLayout.addView(selectedDurationTv);

        // Ten cells span the width minus 15 dp margins on both sides: with screenWidth 1080 and 15
        // dp = 45 px, imageGap is (1080 - 90) / 10 = 99 and cell 0 starts at x 44. Each cell is
        // imageGap wide and 100 dp high, and FIT_XY stretches the square thumbnail into it.
        int imageSize = screenManager.dpToPx(100);
        int imageGap = (screenWidth - screenManager.dpToPx(15) * 2) / 10;
        int imageViewY = windowHeight + screenManager.dpToPx(50);
        for (int i = 0; i <= BITMAP_NUMBER; i++) {
            int imageViewX = screenManager.dpToPx(15) - 1 + i * imageGap;

            if (i < BITMAP_NUMBER) {
                imageViews[i] = new ImageView(this);
                setViewPositon(imageViews[i], imageViewX, imageViewY, imageGap, imageSize);
                imageViews[i].setScaleType(ImageView.ScaleType.FIT_XY);
                bottomLayout.addView(imageViews[i]);
            } else {
                // set white edge in the background
                TextView whiteTv = new TextView(this);
                whiteTv.setBackgroundColor(Color.WHITE);
                setViewPositon(whiteTv, imageViewX, imageViewY, imageSize, imageSize);
                bottomLayout.addView(whiteTv);
            }
        }

        // 设置seekbar的最大值
        seekBarMax = VideoAudioUtil.getVideoDuration(videoUrl);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // Records where and when the touch began for the tap test on ACTION_UP.
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getX();
                downY = (int) event.getY();
                lastClickMillis = SystemClock.elapsedRealtime();
                break;
            case MotionEvent.ACTION_UP:
                int x, y;
                // Ends any drag; resetting lastX makes the next drag start from its own first
                // sample instead of jumping.
                surfaceviewTouchFlag = false;
                lastX = -1;

                x = (int) event.getX();
                y = (int) event.getY();
                long current = SystemClock.elapsedRealtime();

                // Example: down at (300,500) and up at (350,520) after 150 ms is a tap and toggles
                // playback; the same move after 250 ms is not.
                if (Math.abs(x - downX) <= MAX_DISTANCE_FOR_CLICK
                    && Math.abs(y - downY) <= MAX_DISTANCE_FOR_CLICK
                    && current - lastClickMillis <= MAX_CLICK_INTERVAL_MS) {
                    Log.d(TAG, "single click");
                    playorPause();
                } else {
                    Log.d(TAG, "not a single click");
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (surfaceviewTouchFlag) {
                        x = (int) event.getX();
                        y = (int) event.getY();
                        if (lastX != -1) {
                            int moveX = x - lastX;
                            int moveY = y - lastY;
                            switch (surfaceViewMoveDirection) {
                                case SurfaceViewMoveDirection.NoMove:
                                    break;
                                // Clamps the view between its left edge on the window's left edge
                                // (x = margin) and its right edge on the window's right edge.
                                // Example: a 1920x1080 source on a 1080-wide screen gives a
                                // 1792-wide view and a 756-wide window, so x stays within -874 to
                                // 162, and selectionXorY becomes x minus the 162 px margin.
                                case SurfaceViewMoveDirection.MoveHorizontal:
                                    surfaceViewX += moveX;
                                    if (surfaceViewX > (int) (screenWidth * 0.15)) {
                                        surfaceViewX = (int) (screenWidth * 0.15);
                                    } else if (surfaceViewX < windowWidth - surfaceViewWidth + (int) (screenWidth * 0.15) ) {
                                        surfaceViewX = windowWidth - surfaceViewWidth + (int) (screenWidth * 0.15);
                                    }
                                    selectionXorY = surfaceViewX - (int) (screenWidth * 0.15);
                                    break;
                                case SurfaceViewMoveDirection.MoveVertical:
                                    // Clamps so the video never leaves a gap in the window: y
                                    // stays between windowHeight - surfaceViewHeight and 0.
                                    surfaceViewY += moveY;
                                    if (surfaceViewY > 0) {
                                        surfaceViewY = 0;
                                    } else if (surfaceViewY < windowHeight - surfaceViewHeight) {
                                        surfaceViewY = windowHeight - surfaceViewHeight;
                                    }
                                    selectionXorY = surfaceViewY;
                                    break;
                                default:
                                    break;
                            }
                            // Re-applies the margins so the view redraws at its new position.
                            setViewPositon(surfaceView, surfaceViewX, surfaceViewY, surfaceViewWidth,
                                surfaceViewHeight);
                        }
                        lastX = x;
                        lastY = y;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Positions a view absolutely inside a FrameLayout using top-left gravity and pixel margins.
     */
    private void setViewPositon(View widget, int x, int y, int width, int height) {
        setViewPositon(widget, Gravity.TOP | Gravity.LEFT, x, y, width, height);
    }

    private void setViewPositon(View widget, int grivity, int x, int y, int width, int height) {
        // The WRAP_CONTENT defaults are replaced at once by the explicit width and height.
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = grivity;
        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;
        layoutParams.width = width;
        layoutParams.height = height;
        widget.setLayoutParams(layoutParams);
    }

    /**
     * Pausing also cancels the stop timer. Starting always rewinds to seekBarMin and schedules
     * MSG_STOPVIDEO after seekBarMax - seekBarMin ms, so a 0 to 15000 selection stops after 15 s;
     * the Timer thread posts through mHandler so the pause runs on the UI thread.
     */
    private void playorPause() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();

            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } else {
            mediaPlayer.start();

            mediaPlayer.seekTo(seekBarMin);
            mediaPlayer.start();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = MSG_STOPVIDEO;
                    mHandler.sendMessage(message);
                }
            };
            timer = new Timer();
            timer.schedule(task, seekBarMax - seekBarMin);
        }
    }

    private void generateSelectedVideo() {
        // 暂停播放
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }

        mStartProcessingTimeMs = seekBarMin;
        long end = seekBarMax;
        mProcessingDurationMs = end - mStartProcessingTimeMs;
        Log.e(TAG, "select:" + mStartProcessingTimeMs + "-" + end);

        // An empty or reversed range aborts before the thumbnail thread is stopped or the dialog
        // is shown.
        if (mProcessingDurationMs <= 0) {
            Log.e(TAG, "Invalid end/start time");
            return;
        }

        // 停止获取缩略图的线程
        interruptThread();

        // The hint animation is paused during export; onDecodeFinished restarts it if it is still
        // shown.
        if (mOrientationGifButton != null && mGifButtonShow) {
            mOrientationGifButton.stop();
        }

        String progressString = String.format(mResource.getString(R.string.video_processing), 0);
        ProgressDialogUtil.getInstance().showProgressDialog(this, mHandler, progressString, mProgressDialogCancelCallback);

        // Defaults for an unzoomed video are the screen width and a 4:3 height. The negated offset
        // gives a non-negative crop origin on the movable axis, and scale maps the source's short
        // side to 480 to match the 480x480 output.
        int x = 0;
        int y = 0;
        int processWidth = screenWidth;
        int processHeight = screenWidth * 4 / 3;
        double scale;
        if (surfaceViewMoveDirection == SurfaceViewMoveDirection.MoveHorizontal) {
            // selection offset is horizontal
            x = -selectionXorY;
            scale = 480.0 / mRealVideoHeight;
        } else {
            // selection offset is vertical
            y = -selectionXorY;
            scale = 480.0 / mRealVideoWidth;
        }

        // 缩放视频
        if (needZoom) {
            processWidth = (int) (mRealVideoWidth * scale);
            processHeight = (int) (mRealVideoHeight * scale);

            // convert the on-screen offset back to the scaled video size
            if (x != 0) {
                x = (int) (x / zoomRatio / 0.7 * scale);
            }
            if (y != 0) {
                y = (int) (y / zoomRatio / 0.7 * scale);
            }
        }

        Log.v(TAG, "x/y/w/h, scale:" + x + "/" + y + "/" + processWidth
                + "/" + processHeight + "," + scale);

        // Hands over source path, output path, scaled frame size, crop origin, 480x480 output size
        // and the ms range; progress and the result return through the two callbacks.
        VideoProcessor.getInstance().process(videoUrl, mTempFileName, processWidth, processHeight,
                x, y, 480, 480, mStartProcessingTimeMs,
                end, mVideoDecodeFrameCallback, mVideoProcessCallback);
    }

    /***
     * 获取并显示视频的不同帧
     */

    public void getBitmapsFromVideo() {
        // Runs off the UI thread and ends once all cells are filled or exitThread is set;
        // SneakyThrows lets checked exceptions from the retriever escape run without a throws
        // clause.
        getBitmapThread = new Thread(new Runnable() {

            @SuppressLint("NewApi")
            @SneakyThrows
            @Override
            public void run() {

                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(videoUrl);

                String videoDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                double video_duration_second = Integer.valueOf(videoDuration) / 1000.0;
                // Cells 0 to 8 sit at i * duration / 9 and cell 9 at one second before the end;
                // for a 20 s video that is 0, 2.22, 4.44 … 17.78 s and 19 s. Times are multiplied
                // into microseconds for getFrameAtTime.
                double steptime = video_duration_second / 9;
                for (int i = 0; i < BITMAP_NUMBER && !exitThread; i++) {
                    long frametime = (long) (i * steptime * 1000 * 1000);
                    if (i == 9) {
                        frametime = (long) ((video_duration_second - 1) * 1000 * 1000);
                    } else {
                        frametime = (long) (i * steptime * 1000 * 1000);
                    }
                    Bitmap bitmap = retriever.getFrameAtTime(frametime, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    // A missing frame is skipped and leaves its cell empty; each found frame is
                    // scaled to a 100 dp square and the full-size one is recycled at once.
                    if (bitmap != null) {
                        int bitmapSize = ScreenManager.getInstance().dpToPx(100);
                        Bitmap smallbitmap = ImageUtil.zoomBitmap(bitmap, bitmapSize, bitmapSize);
                        bitmap.recycle();

                        if (exitThread) {
                            break;
                        }
                        // set to display
                        Message msg = new Message();
                        msg.arg1 = i;
                        msg.obj = smallbitmap;
                        msg.what = MSG_GETAPICTURE;
                        mHandler.sendMessage(msg);
                    }
                }
                // Also reached after the loop breaks on exitThread.
                retriever.release();
            }
        });

        getBitmapThread.start();
    }

    // pause playback when the activity is paused
    @Override
    protected void onPause() {
        // Only playback pauses here; any pending stop timer is left in place.
        super.onPause();

        if(mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    VideoDecodeFrameCallback mVideoDecodeFrameCallback = new VideoDecodeFrameCallback() {
        @Override
        public void preFrameDecoded(OutputSurface surface) {
        }

        @Override
        public void onFrameDecoded(OutputSurface surface) {
            // Presentation time in microseconds becomes ms relative to the start: a frame at
            // 7,500,000 µs in a 0 to 15000 ms range gives 50. mProcessingDurationMs is above zero
            // because generateSelectedVideo returns early otherwise.
            long pos = surface.getPresentationTimeUs() / 1000;
            pos -= mStartProcessingTimeMs;
            int progress = (int) (pos * 100 / mProcessingDurationMs);
            ProgressDialogUtil.getInstance().updateProgress(String.format(mResource.getString(R.string.video_processing), progress));
        }

        @Override
        public void onDecodeFinished() {
            // Also called from onDestroy, where the hint has already been released and only the
            // progress text changes.
            ProgressDialogUtil.getInstance().updateProgress(String.format(mResource.getString(R.string.video_processing), 100));
            if (mGifButtonShow && mOrientationGifButton != null) {
                mOrientationGifButton.start();
            }
        }
    };

    VideoProcessCallback mVideoProcessCallback = new VideoProcessCallback() {
        @Override
        public void onVideoProcessFinished(boolean successful, Object more) {
            // The dialog closes on either outcome, but the activity finishes, with
            // RESULT_CANCELED, only when processing succeeded.
            ProgressDialogUtil.getInstance().closeProgressDialog();
            if (successful) {
                exitActivity(Activity.RESULT_CANCELED);
            }
        }
    };

    ProgressDialogCancelCallback mProgressDialogCancelCallback = new ProgressDialogCancelCallback() {
        @Override
        public void onCancel() {
            // stop process
            VideoProcessor.getInstance().terminate();
        }
    };


    // 监听信息回调
    private Handler mHandler = new Handler() {

        // Runs on the thread that built the activity. A queued thumbnail can arrive after
        // onDestroy has cleared the arrays, which the null checks cover.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_STOPVIDEO: {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();

                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }
                    }
                    break;
                }
                case MSG_GETAPICTURE: {
                    int num = msg.arg1;
                    if (bitmaps != null) {
                        bitmaps[num] = (Bitmap) msg.obj;

                        if (bitmaps[num] != null && imageViews != null) {

                            imageViews[num].setImageBitmap(bitmaps[num]);
                        }
                    }
                    break;
                }
            }
        }

    };

    @Override
    public void onBackPressed() {
        // Sets RESULT_OK before the default back handling.
        exitActivity(Activity.RESULT_OK);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Stops the timer first so no stop message is posted during teardown.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (mOrientationGifButton != null) {
            mOrientationGifButton.recycle();
            mOrientationGifButton = null;
        }

        // stop thread
        interruptThread();

        // release the bitmaps
        if (bitmaps != null) {
            for (int i = 0; i < BITMAP_NUMBER; i++) {
                if (bitmaps[i] != null) {
                    bitmaps[i].recycle();
                    bitmaps[i] = null;
                }
            }
            bitmaps = null;
        }

        // release the imageviews
        if (imageViews != null) {
            for (int i = 0; i < BITMAP_NUMBER; i++) {
                imageViews[i] = null;
            }
            imageViews = null;
        }

        // release Media Player
        if (mediaPlayer != null) {
            try {
                // MediaPlayer.stop throws IllegalStateException when the player is in a state that
                // cannot stop, so its failure is ignored and release still runs.
                mediaPlayer.stop();
            } catch (Exception e) {

            }
            mediaPlayer.release();
            mediaPlayer = null;
        }

        mVideoDecodeFrameCallback.onDecodeFinished();
        surfaceView = null;

        mHandler = null;

        super.onDestroy();
    }

    /**
     * Sets the flag, then blocks the caller until the thread finishes its current frame; after the
     * first call the thread field is null, so a second call only sets the flag again.
     */
    private void interruptThread() {
        exitThread = true;
        if (getBitmapThread != null) {
            try {
                getBitmapThread.join();
            } catch (Exception e) {
            }
            getBitmapThread = null;
        }
    }

    /**
     * Finishes with the given result code and an empty Intent.
     */
    private void exitActivity(int result) {
        Intent intent = new Intent();
        setResult(result, intent);
        finish();
    }

    /**
     * The add button pauses playback, then checks the selection length: under 0.5 s shows a toast,
     * as does a length above 60 minus the video's whole seconds; otherwise export begins. Example:
     * for a 45 s video the limit is 15 s, so a 45 s selection is rejected.
     */
    OnSingleClickListener singleClickListener = new OnSingleClickListener() {

        @Override
        public void onClicked(View v) {
            int id = v.getId();
            if (id == R.id.ib_add_cutting_video) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }

                if (0.5f > (float) (seekBarMax - seekBarMin) / 1000.0f) {
                    Toast.makeText(getApplicationContext(), "剪切长度不能少于0.5秒！", Toast.LENGTH_SHORT).show();
                } else if ((60 - mVideoDurationSecond) < (float) (seekBarMax - seekBarMin) / 1000.0f) {
                    Toast.makeText(getApplicationContext(), "剪切长度不能大于" + (float)((Math.round((60 - mVideoDurationSecond)*100))/100) + "秒！", Toast.LENGTH_SHORT).show();
                } else {
                    generateSelectedVideo();
                }
            } else if (id == R.id.ib_cutting_video_back) {
                exitActivity(Activity.RESULT_OK);
            }
        }

    };
}

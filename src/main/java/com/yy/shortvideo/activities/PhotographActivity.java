/*
 * Records a square camera video as a series of short segments and joins them into one clip with a
 * music soundtrack. After onCreate builds the views, recording is allowed only after a one-second
 * delay, and onResume attaches a fresh CameraSurfaceView. Each recording turns the current sticker
 * views into watermark entries and encodes the looping music into an AAC file of its own. Each
 * segment that stopRecord accepts adds a pair of file names to two parallel lists, and the OK
 * button merges and muxes those lists on a worker thread before it opens the preview. Frame-time
 * reports, the maximum-duration stop and the preview start are all sent back to the UI thread
 * through mHandler; separately, finger swipes slide tinted filter overlays and template buttons
 * swap the stickers, the music and the filter.
 */
package com.yy.shortvideo.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.yy.shortvideo.R;
import com.yy.shortvideo.callback.AudioDecodeCallback;
import com.yy.shortvideo.callback.ProgressDialogCancelCallback;
import com.yy.shortvideo.callback.VideoCameraFilterCallback;
import com.yy.shortvideo.callback.VideoDecodeFrameCallback;
import com.yy.shortvideo.entity.Sticker;
import com.yy.shortvideo.entity.VideoTemplate;
import com.yy.shortvideo.entity.VideoTemplateCategory;
import com.yy.shortvideo.ffmpeg.FFMpeg;
import com.yy.shortvideo.filters.watermark.WatermarkFilterMangaer;
import com.yy.shortvideo.filters.watermark.WatermarkInfo;
import com.yy.shortvideo.mediacodec.audio.MediaCodecAudioEncoder;
import com.yy.shortvideo.mediacodec.audio.audioplayer.AdvancedAudioPlayer;
import com.yy.shortvideo.mediacodec.camera.CameraSurfaceView;
import com.yy.shortvideo.mediacodec.opengl.OutputSurface;
import com.yy.shortvideo.model.ApplicationManager;
import com.yy.shortvideo.model.DeviceBlacklistManager;
import com.yy.shortvideo.model.FilterManager;
import com.yy.shortvideo.model.ResourceManager;
import com.yy.shortvideo.model.ScreenManager;
import com.yy.shortvideo.model.StickerManager;
import com.yy.shortvideo.utils.CameraUtil;
import com.yy.shortvideo.utils.GifUtil;
import com.yy.shortvideo.utils.Log;
import com.yy.shortvideo.utils.OnSingleClickListener;
import com.yy.shortvideo.utils.ProgressDialogUtil;
import com.yy.shortvideo.utils.VideoAudioUtil;
import com.yy.shortvideo.view.BorderlessProgressDialog;
import com.yy.shortvideo.view.CustomDialog;
import com.yy.shortvideo.view.FilterNaviView;
import com.yy.shortvideo.view.FilterNaviView.FILTER_DIRECTION;
import com.yy.shortvideo.view.RoundProgressBar;
import com.yy.shortvideo.view.StickerView;
import com.yy.shortvideo.view.TemplateView;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PhotographActivity extends BaseActivity {

    private static final String TAG = "PhotographActivity";
    // static
    public static final int MAX_DURATION_MS = 20000;
    private static final int MAX_DURATION_BUFFER = 20050;

    /**
     * A segment whose recorded file measures shorter than this is dropped in stopRecord and is not
     * counted.
     */
    private static final int MIN_RECORD_TIME_MS = 1000;
    /**
     * The total recorded duration must reach this before the OK button is shown; the progress bar
     * is given it as its minimum mark.
     */
    private static final int MIN_DURATION = 3000;
    /**
     * startRecord refuses to begin a new segment once mTotalSegments reaches this count.
     */
    private static final int MAX_SEGMENTS = 20;

    /**
     * Delay after setup before the start button is honoured; isReadyRecording flips to true only
     * when it has passed.
     */
    private static final int MIN_WAIT_AFTER_INIT = 1000;
    // msg
    private static final int MSG_UPDATE_RECORD_TIME = 1; // update record time
    private static final int MSG_REACH_MAX_DURATION = 2; // stop recording when reach max duration;
    private static final int MSG_UPDATE_TIME_PROGRESS = 3;
    private static final int MSG_UPDATE_BUTTON_VISIBILITY = 4;
    private static final int MSG_GOTO_PREVIEW_ACTIVITY = 5;
    /**
     * Handled by showing a notice dialog whose close button goes back to MainActivity. Of the
     * message codes here, only this one is public.
     */
    public static final int MSG_CAMERA_OPEN_FAIL = 6;

    // code
    private static final int SELECT_MUSIC_CODE = 2;// 选择音乐对应的requestCode
    /**
     * Request code for SelectStickerActivity, which onActivityResult matches to add the returned
     * sticker.
     */
    private static final int SELECT_STICKER_CODE  = 3;

    // view
    private Button captureStartButton;// 开始录制按钮
    private Button captureStopButton; // 停止录制按钮
    private ImageView captureDeleteButton; // camera delete button
    private ImageView okButton;
    private View albumLayoutButton;
    private FrameLayout playOutLayout;
    private RelativeLayout mCameraPreviewLayout;
    private ImageButton closeButton; // close activity
    private RoundProgressBar mProgressBar; // 进度条

    // variables
    private volatile boolean isReadyRecording = false;
    /**
     * Volatile because the audio decode callback reads it to decide whether decoded audio goes to
     * the encoder, while UI handlers write it.
     */
    private volatile boolean isRecording; // 是否正在录制
    /**
     * True means stickers are locked and the filter navigator and swipe tips are shown; see
     * onLockSticker.
     */
    private volatile boolean mIsStickerLocked = false; // false unlocked, true locked.

    // camera
    private CameraSurfaceView mVideoSurface = null;// camera preview and recording surface
    private Resources mResource;

    /**
     * Rises only in stopRecord after a segment's file pair has been stored, and falls on a
     * confirmed delete. It also serves as the index for the temp file names, so the next recording
     * reuses the names of a dropped or deleted segment.
     */
    private int mTotalSegments = 0; // total segments
    /**
     * Set when the frame callback reports the limit. It blocks startRecord even if the recomputed
     * total ends up slightly under MAX_DURATION_MS, and a delete clears it.
     */
    private boolean mReachMaxDuration = false;
    /**
     * Rebuilt by computeDuration from the measured length of each stored video file, not added up
     * while recording.
     */
    private long mTotalDurationMs = 0; // total duration of all segments

    /**
     * First delete tap arms the delete and the second tap confirms it; starting a new recording
     * clears the armed state.
     */
    private boolean toDelete = false; // delete or cancel delete
    private boolean bIsFlashOn = false;
    private int mCurrentCameraFacing;

    /**
     * Position inside the selected template category; -1 before any template is picked, so the
     * first pick increments it to 0.
     */
    private int currentTemplateIndex = -1;
    private int currentTemplateTypeIndex = -1;
    private int lastTemplateTypeIndex = -1;
    /**
     * Cover images of the template buttons, indexed by category index, so the cover of the
     * previous selection can be hidden.
     */
    private List<ImageView> templateCovers = new ArrayList<ImageView>();

    private AdvancedAudioPlayer mAudioPlayer;
    /**
     * Path of the segment being recorded, which stopRecord measures after stopping.
     */
    private String mCurrentRecoredFilename = null;
    /**
     * Null until changeMusic succeeds; startRecord falls back to a bundled silent track when it is
     * still null.
     */
    private String mCurrentMusicPath;

    /**
     * Height returned by GifUtil.adjustPreviewSize in onCreate, used as the camera view's layout
     * height.
     */
    private int mCameraPreviewHeight = 0;
    protected int mScreenWidth;
    /**
     * One encoder per segment: created in startRecord, and finished and set to null in stopRecord.
     */
    private MediaCodecAudioEncoder mAacEncoder;

    /**
     * Parallel to mRecordAudioFiles: entry i of both lists belongs to segment i. addAudioTrack
     * adds both and the delete handler removes both together.
     */
    List<String> mRecordVideoFiles = new ArrayList<String>();
    List<String> mRecordAudioFiles = new ArrayList<String>();
    /**
     * Written by the merge thread and read on the UI thread when MSG_GOTO_PREVIEW_ACTIVITY
     * arrives.
     */
    protected String mVideoUrl;
    /**
     * Set by the progress-dialog cancel callback; the merge thread checks it between steps.
     */
    private boolean mExitMergeThread;


    /**
     * Holds the template buttons added in initTemplateButtons; changeStickerTemplate fetches them
     * by category index with getChildAt.
     */
    LinearLayout lvCatogory;
    private ImageButton btnChangeFlash;
    private static final int FILTER_NUMBER = 9;
    protected TextView filterTips;
    protected TextView whiteline;
    /**
     * Nine full-width square overlays, each a tinted image with a filter name, slid sideways while
     * the user swipes between filters.
     */
    protected FrameLayout[] filterLayouts = new FrameLayout[FILTER_NUMBER];
    protected TextView[] filterTexts = new TextView[FILTER_NUMBER];
    protected ImageView[] filterImages = new ImageView[FILTER_NUMBER];
    /**
     * Index of the overlay currently in place, kept in 0..FILTER_NUMBER-1 by the swipe and snap
     * logic.
     */
    protected int currentFilerIndex = 0;
    /**
     * True while a finger drags across the preview; camera frames skip FilterManager.drawFrame
     * during that time.
     */
    protected boolean isChangingfilter = false;
    protected FilterNaviView filterNaviView;
    /**
     * Direction and left-hand overlay index for the automatic slide that finishes a swipe; set by
     * changeFilterImage and used by slideFilterImageAuto.
     */
    protected FILTER_DIRECTION directionAuto;
    protected int leftIndex = 0;
    /**
     * -1 means no rate is fixed yet. Once segments exist, any new music must match this rate.
     */
    protected int mCurrentSampleRate = -1;

    /**
     * True after a successful changeMusic; startRecord then restarts the track from its beginning
     * instead of resuming where it paused.
     */
    private boolean mJustChangeMusic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photograph_portrait);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // With no camera feature, only a toast is shown and none of the setup below runs.
        if (!checkCameraHardware(this)) {
            Toast.makeText(this, R.string.sv_photography_no_camera, Toast.LENGTH_LONG).show();
        } else {
            // Temp segment files are named by segment index, so leftovers from an earlier session
            // are cleared before recording starts.
            ApplicationManager.getInstance().cleanTempFoler();
            mScreenWidth = ScreenManager.getInstance().getWidthPixels();
            mResource = getResources();

            // One shared player plays the music; its decode callback feeds the AAC encoder while
            // recording.
            mAudioPlayer = new AdvancedAudioPlayer();
            mAudioPlayer.setAudioDecodeCallback(mAudioDecodeCallback);
            initComponent();
            initListener();
            // Must run after initComponent, because it needs playOutLayout, and before initCamera,
            // which reads mCameraPreviewHeight.
            mCameraPreviewHeight = GifUtil.adjustPreviewSize(this, playOutLayout, 160);
            initTemplateButtons();
            initData();
            initFilter();

            // Marks recording as allowed only once MIN_WAIT_AFTER_INIT has passed after setup.
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    isReadyRecording = true;
                }
            }, MIN_WAIT_AFTER_INIT);
        }
    }

    /**
     * Builds the swipe-filter UI. The navigator, the tips text and the divider line start hidden,
     * as do all nine overlays in the camera layout; the navigator and tips go in playOutLayout,
     * while the overlays and divider go in the camera layout.
     */
    private void initFilter() {
        int filterCount =FilterManager.getInstance().getFilterCount();
        filterNaviView = new FilterNaviView(this, filterCount);
        playOutLayout.addView(filterNaviView);
        filterNaviView.setVisibility(View.GONE);

        whiteline = new TextView(this);
        // A 2-pixel-wide, screen-tall divider that slides along the seam between two overlays.
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(2, mScreenWidth);
        whiteline.setLayoutParams(textParams);
        whiteline.setBackgroundColor(Color.WHITE);
        filterTips = new TextView(this);
        filterTips.setText(R.string.sv_filter_tips);
        filterTips.setTextSize(30);
        FrameLayout.LayoutParams filterTipsParams = new FrameLayout.LayoutParams(mScreenWidth, mScreenWidth);
        filterTips.setLayoutParams(filterTipsParams);
        filterTips.setGravity(Gravity.CENTER);
        filterTips.setVisibility(View.GONE);
        filterTips.bringToFront();
        playOutLayout.addView(filterTips);
        // Each overlay is a screen-width square tint image with its filter name centred on top.
        for (int i = 0; i < FILTER_NUMBER; i++) {
            filterImages[i] = new ImageView(this);

            filterTexts[i] = new TextView(this);
            filterTexts[i].setTextSize(75);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mScreenWidth, mScreenWidth);

            filterImages[i].setLayoutParams(layoutParams);

            filterLayouts[i] = new FrameLayout(this);
            FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            nameParams.gravity = Gravity.CENTER;
            filterTexts[i].setLayoutParams(nameParams);

            filterLayouts[i].addView(filterImages[i]);
            filterLayouts[i].addView(filterTexts[i]);
            filterLayouts[i].setVisibility(View.GONE);
            mCameraPreviewLayout.addView(filterLayouts[i]);
        }
        whiteline.setVisibility(View.GONE);
        mCameraPreviewLayout.addView(whiteline);

        // The index order of names and tints here fixes which filter each swipe position shows.
        filterTexts[0].setText(R.string.sv_filter_name_none);
        filterTexts[4].setText(R.string.sv_filter_name_lantian);
        filterTexts[5].setText(R.string.sv_filter_name_hongxiu);
        filterTexts[3].setText(R.string.sv_filter_name_bailu);
        filterTexts[2].setText(R.string.sv_filter_name_fendai);
        filterTexts[1].setText(R.string.sv_filter_name_feise);
        filterTexts[7].setText(R.string.sv_filter_name_yanzhi);
        filterTexts[6].setText(R.string.sv_filter_name_hupo);
        filterTexts[8].setText(R.string.sv_filter_name_heibai);

        // Index 0 is fully transparent, so the first position adds no tint.
        filterImages[0].setBackgroundColor(0x00FFFFFF);
        filterImages[4].setBackgroundColor(0x90DBEAD0);
        filterImages[5].setBackgroundColor(0x70FFA0E4);
        filterImages[3].setBackgroundColor(0x80FFFBE3);
        filterImages[2].setBackgroundColor(0x80FFDDB0);
        filterImages[1].setBackgroundColor(0x90FEFCE1);
        filterImages[7].setBackgroundColor(0x70FFFF50);
        filterImages[6].setBackgroundColor(0x70FFFF70);
        filterImages[8].setBackgroundColor(0x90000000);
    }

    private void initData() {
        // Drops any sticker views still held by the shared StickerManager before the template
        // buttons add new ones.
        StickerManager.getInstance().release();
    }

    /**
     * 初始化组件
     */
    protected void initComponent() {
        closeButton = (ImageButton) findViewById(R.id.button_capture_close);
        albumLayoutButton = findViewById(R.id.button_album_layout);
        albumLayoutButton.setVisibility(View.GONE);
        captureDeleteButton = (ImageView) findViewById(R.id.button_capture_delete);
        captureStartButton = (Button) findViewById(R.id.button_capture_start);
        captureStopButton = (Button) findViewById(R.id.button_capture_stop);
        okButton = (ImageView) findViewById(R.id.button_capture_ok);

        playOutLayout = (FrameLayout) findViewById(R.id.play_out_layout);

        mProgressBar = (RoundProgressBar) findViewById(R.id.progress_bar);
        mProgressBar.setMaxDuration(MAX_DURATION_MS);
        mProgressBar.setMinDuration(MIN_DURATION);

        mCameraPreviewLayout = (RelativeLayout) findViewById(R.id.camera_preview);
        lvCatogory = (LinearLayout) findViewById(R.id.ll_select_sticker);
    }

    /**
     * 设置listener
     */
    protected void initListener() {
        closeButton.setOnClickListener(closeButtonHandler);
        captureDeleteButton.setOnClickListener(captureDeleteButtonHandler);
        captureStartButton.setOnClickListener(captureStartButtonHandler);
        captureStopButton.setOnClickListener(captureStopButtonHandler);
        okButton.setOnClickListener(okButtonHandler);
        albumLayoutButton.setOnClickListener(albumButtonHandler);
        // The flash, camera-switch and lock buttons share one handler that branches on the view
        // id.
        btnChangeFlash = (ImageButton) findViewById(R.id.button_capture_flashmode_open);
        btnChangeFlash.setOnClickListener(buttonHandler);
        findViewById(R.id.button_capture_switch).setOnClickListener(buttonHandler);
        findViewById(R.id.button_lock_sticker).setOnClickListener(buttonHandler);
    }

    OnSingleClickListener buttonHandler = new OnSingleClickListener() {

        @Override
        public void onClicked(View v) {
            switch (v.getId()) {
                case R.id.button_capture_flashmode_open:
                    // Flash is switched only on a camera that is not front-facing; on the front
                    // camera, a tap does nothing.
                    if (mCurrentCameraFacing != Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        mVideoSurface.changeFlashLight();
                        // The off icon is shown while the flash is on, and the on icon while it is
                        // off.
                        bIsFlashOn = bIsFlashOn ? false : true;
                        if (bIsFlashOn) {
                            btnChangeFlash.setImageResource(R.drawable.sv_flash_off);
                        } else {
                            btnChangeFlash.setImageResource(R.drawable.sv_flash_on);
                        }
                    }
                    break;
                case R.id.button_capture_switch:
                    // toggleCameraFacing returns the new facing, which is kept so the flash and
                    // front-camera checks use it.
                    mCurrentCameraFacing = CameraUtil.toggleCameraFacing();
                    mVideoSurface.changeFrontBackCamera(mCurrentCameraFacing);
                    // Switching to the front camera resets the flash state and icon, since the
                    // flash branch above never runs there.
                    if (mCurrentCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        //can not use front camera to enable flashlight
                        bIsFlashOn = false;
                        btnChangeFlash.setImageResource(R.drawable.sv_flash_on);
                    }
                    break;
                case R.id.button_lock_sticker:
                    // Lock state cannot change during a recording.
                    if (!isRecording) {
                        onToggleLock();
                    }
                    break;
            }
        }
    };

    /**
     * Handles messages posted from other threads
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REACH_MAX_DURATION:
                    // The flag is set before stopping so that startRecord refuses further segments
                    // even if the measured total comes out slightly under the limit.
                    mReachMaxDuration = true;
                    stopRecord();
                    break;
                case MSG_UPDATE_TIME_PROGRESS:
                    // Progress messages that arrive after the recording has stopped are ignored.
                    if (isRecording) {
                        int nowTimeMs = msg.arg1;
                        updateTimeProgressBar(nowTimeMs);
                    }
                    break;
                case MSG_UPDATE_BUTTON_VISIBILITY:
                    // The sender must put a Button in obj and a View visibility constant in arg1.
                    Button button = (Button) msg.obj;
                    int visibility = msg.arg1;
                    button.setVisibility(visibility);
                    break;
                case MSG_GOTO_PREVIEW_ACTIVITY:
                    gotoVideoPreviewActivity();
                    break;
                // Shows a notice dialog that cannot be dismissed by an outside touch; its close
                // button leaves for MainActivity.
                case MSG_CAMERA_OPEN_FAIL:
                    Log.e(TAG, "Camera initialization failed.");
                    LayoutInflater layoutInflater = getLayoutInflater();
                    View v = layoutInflater.inflate(R.layout.popup_notice, null);
                    final ImageButton ib_close = (ImageButton) v
                            .findViewById(R.id.imageButtonNotice);
                    final AlertDialog dialog = new AlertDialog.Builder(PhotographActivity.this).create();
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    dialog.setCanceledOnTouchOutside(false);
                    ib_close.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            Intent intent = new Intent(PhotographActivity.this,
                                    MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    dialog.show();
                    dialog.setContentView(v);
                    break;
            }
        }

    };

    ProgressDialogCancelCallback mProgressDialogCancelCallback = new ProgressDialogCancelCallback() {

        @Override
        public void onCancel() {
            // Only raises the flag; a merge step already running still completes, and the worker
            // checks the flag afterwards.
            mExitMergeThread = true;
        }
    };

    public void selectMusic(View v) {
        if (!isRecording) {
            onLockSticker(false);
            Intent intent = new Intent(this, SelectMusicActivity.class);
            // Sends -1 while nothing is recorded, so no rate is imposed; otherwise it sends the
            // rate of the recorded audio.
            intent.putExtra("sampleRate", mTotalSegments == 0 ? -1 : mCurrentSampleRate);
            startActivityForResult(intent, SELECT_MUSIC_CODE);// select music
        }
    }

    public void selectSticker(View v) {
        if (!isRecording) {
            // Unlocks stickers before leaving, so the filter navigator is hidden on return.
            onLockSticker(false);
            Intent intent = new Intent(this, SelectStickerActivity.class);
            startActivityForResult(intent, SELECT_STICKER_CODE);
        }
    }

    OnSingleClickListener okButtonHandler = new OnSingleClickListener() {

        @Override
        public void onClicked(View v) {
            // The dialog's cancel callback sets mExitMergeThread, which stops the worker between
            // steps.
            ProgressDialogUtil.getInstance().showProgressDialog(PhotographActivity.this, mHandler,
                    getResources().getString(R.string.sv_photography_processing), mProgressDialogCancelCallback);

            // Reset before each merge so that an earlier cancel does not stop this one.
            mExitMergeThread = false;
            new Thread(new Runnable() {
                public void run() {
                    // Runs exactly once; the loop exists so that each failed or cancelled step can
                    // break straight to the shared ending below.
                    for (int i = 0; i < 1; i++) {
                        String videoFile = VideoAudioUtil.mergeVideoFiles(mRecordVideoFiles);
                        if (videoFile == null || mExitMergeThread) {
                            break;
                        }

                        // Joins the per-segment AAC files in the same order as the video list, so
                        // the two tracks line up.
                        String audiofile = VideoAudioUtil.mergeFFMpegAudioOrVideoFiles(
                                mRecordAudioFiles, false);
                        if (audiofile == null || mExitMergeThread) {
                            break;
                        }

                        mVideoUrl = VideoAudioUtil.muxVideoAudioFiles(videoFile, audiofile);
                        Log.e(TAG, "out:" + mVideoUrl);
                    }

                    // The preview opens only when the merge was not cancelled and produced a path;
                    // the message hands the navigation to the UI thread.
                    if (!mExitMergeThread && mVideoUrl != null) {
                        Message msg = new Message();
                        msg.what = MSG_GOTO_PREVIEW_ACTIVITY;
                        mHandler.sendMessage(msg);
                    }

                    // Reached on success, failure and cancel alike, so the progress dialog always
                    // closes.
                    ProgressDialogUtil.getInstance().closeProgressDialog();
                }
            }).start();
        }
    };

    OnSingleClickListener closeButtonHandler = new OnSingleClickListener() {

        @Override
        public void onClicked(View v) {
            // Ignored during recording. With nothing recorded it exits at once; otherwise it asks
            // for confirmation first.
            if (!isRecording) {
                if (mTotalSegments == 0)
                    backToMainActivity();
                else {
                    showExitTips();
                }
            }
        }
    };

    OnSingleClickListener albumButtonHandler = new OnSingleClickListener() {

        @Override
        public void onClicked(View v) {
            // This button is hidden in initComponent, so this handler fires only if it is made
            // visible.
            Intent intent = new Intent(PhotographActivity.this, SelectVideoActivity.class);
            startActivity(intent);
            finish();
        }
    };

    OnSingleClickListener captureStartButtonHandler = new OnSingleClickListener() {

        @Override
        public void onClicked(View v) {
            // Taps during the first MIN_WAIT_AFTER_INIT milliseconds do nothing.
            if (isReadyRecording) {
                onLockSticker(false);
                startRecord();
            }
        }
    };

    OnSingleClickListener captureStopButtonHandler = new OnSingleClickListener() {

        @Override
        public void onClicked(View v) {
            stopRecord();
        }
    };

    View.OnClickListener captureDeleteButtonHandler = new View.OnClickListener() {
        public void onClick(View v) {

            // Works in two taps: the first swaps in the confirm icon and puts the progress bar in
            // deleting mode, and the second removes the last segment.
            if (mTotalSegments != 0)// there is at least one segment
            {
                if (!toDelete) {

                    captureDeleteButton
                            .setBackgroundResource(R.drawable.sv_photograph_delete_confirm);
                    toDelete = true;
                    mProgressBar.setIsDeleting(true);
                } else if (toDelete) // delete confirm
                {
                        // Removes the last entry from both parallel lists and recomputes the total
                        // from the remaining files. For example, with segments of 2000 and 1500
                        // ms, a confirmed delete leaves a total of 2000, which is below
                        // MIN_DURATION, so OK is hidden.
                        mTotalSegments--;
                        mReachMaxDuration = false;
                        mRecordVideoFiles.remove(mRecordVideoFiles.size() - 1);
                        mRecordAudioFiles.remove(mRecordAudioFiles.size() - 1);
                        computeDuration();

                    captureDeleteButton.setBackgroundResource(R.drawable.sv_photograph_delete);
                    toDelete = false;
                    mProgressBar.setIsDeleting(false);
                    // Hides OK once the remaining total falls under the minimum needed to finish.
                    if (mTotalDurationMs < MIN_DURATION) {
                        okButton.setVisibility(View.GONE);
                    }
                    removeTimeProgressBar();
                }

                // With no segments left, the sample-rate lock is lifted so that music at any rate
                // can be picked again.
                if (mTotalSegments == 0) {
                    mCurrentSampleRate = -1;
                    captureDeleteButton.setVisibility(View.GONE);
                    captureDeleteButton.setBackgroundResource(R.drawable.sv_photograph_delete);
                    mProgressBar.setVisibility(View.GONE);
                    okButton.setVisibility(View.GONE);
                }
            }

        }
    };

    private boolean checkCameraHardware(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * -1 means no frame has been seen in the current recording; it throttles progress messages to
     * the UI thread.
     */
    private long mLastFrameTimeMs = -1;
    VideoDecodeFrameCallback mVideoDecodeFrameCallback = new VideoDecodeFrameCallback() {

        @Override
        public void preFrameDecoded(OutputSurface outputSurface) {
        }

        @Override
        public void onFrameDecoded(OutputSurface outputSurface) {
            // Frame timestamp within the current recording, in ms; it is added to mTotalDurationMs
            // to get the overall length.
            long currentSegmentTimeMs = outputSurface.getPresentationTimeUs() / 1000;
            // buildOnce sets the watermark filters up from the first frame's projection and size.
            // The draw then places the sticker images for this frame's time, which burns them into
            // the recorded video.
            WatermarkFilterMangaer.getInstance().buildOnce(
                    outputSurface.getProjectionMatrix(), outputSurface.getWidth(),
                    outputSurface.getHeight());
            WatermarkFilterMangaer.getInstance().drawWatermarkFrameFilters(
                    currentSegmentTimeMs);

            // The first frame only starts the wall-clock timer and sends nothing.
            if (mLastFrameTimeMs <= 0) {
                mLastFrameTimeMs = System.currentTimeMillis();
            } else if (currentSegmentTimeMs > 0) {
                // At most one report every 200 ms of wall time. For example, with 15000 ms already
                // stored and a frame at 5000 ms, 15000 + 5000 = 20000 reaches MAX_DURATION_MS: the
                // stop message goes first, and the progress message that follows is ignored
                // because recording has ended.
                if (System.currentTimeMillis() - mLastFrameTimeMs >= 200) {
                    mLastFrameTimeMs = System.currentTimeMillis();
                    if ((int) (mTotalDurationMs + currentSegmentTimeMs) >= MAX_DURATION_MS) {
                        //end too long time
                        Message message = mHandler.obtainMessage();
                        message.what = MSG_REACH_MAX_DURATION;
                        mHandler.sendMessage(message);
                    }
                    Message message = mHandler.obtainMessage();
                    message.what = MSG_UPDATE_TIME_PROGRESS;
                    message.arg1 = (int) currentSegmentTimeMs;
                    mHandler.sendMessage(message);
                }
            }
        }

        @Override
        public void onDecodeFinished() {
            WatermarkFilterMangaer.getInstance().release();
            mLastFrameTimeMs = -1;
        }

    };

    VideoCameraFilterCallback mVideoCameraFrameCallback = new VideoCameraFilterCallback() {
        @Override
        public void onVideoCameraDataFilterProcess(ByteBuffer directBuffer, int width, int height) {
            // Frames pass through without the colour filter while a swipe is in progress.
            if (!isChangingfilter) {
                FilterManager.getInstance().drawFrame(directBuffer, width, height);
            }
        }

        @Override
        public void onVideoCameraFilterFinished() {
            FilterManager.getInstance().release();
        }

    };

    AudioDecodeCallback mAudioDecodeCallback = new AudioDecodeCallback() {
        @Override
        public void decodeFinished() {
        }

        @Override
        public void preStart() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onRestart() {
        }

        /**
         * Feeds decoded audio to the encoder while recording
         */
        @Override
        public void decodeAFrame(byte[] bytes, long presentationTimeUs) {
            // Audio is encoded only between start and stop, so each AAC file covers the same span
            // as its video segment. Write errors are logged and the frame is lost.
            if (isRecording && mAacEncoder != null) {
                try {
                    mAacEncoder.writeChunkInThread(bytes);
                } catch (Exception e) {
                    Log.e(TAG, "write error:", e);
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is created only on devices whose CPU FFMpeg supports and that are not on the
        // device blacklist; otherwise a dialog sends the user back to MainActivity.
        if (FFMpeg.getInstance().isCpuSupported()
                && !DeviceBlacklistManager.INSTANCE.isInBlackList()) {
            initCamera();
            // After a music change, for example on return from the picker, the new track keeps
            // playing as a preview.
            if (mJustChangeMusic) {
                resumeMusic();
            }
        } else {
            CustomDialog.Builder builder = new CustomDialog.Builder(this);
            builder.setMessage(R.string.sv_photography_device_not_support)
                    .setPositiveButton(R.string.sv_photography_exit_tips_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            backToMainActivity();
                        }
                    });
            CustomDialog ad = builder.create();
            ad.setCanceledOnTouchOutside(false);
            ad.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Finishes any running segment before the camera goes away; stopRecord does nothing when
        // not recording.
        stopRecord();

        if (mVideoSurface != null) {
            mVideoSurface.stopCameraPreview();
            mCameraPreviewLayout.removeView(mVideoSurface);
            // Cleared so that onResume builds a fresh camera view.
            mVideoSurface = null;
        }
        pauseMusic();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null) {
            return;
        }
        // A result is handled only when data is present and resultCode is RESULT_CANCELED.
        if (resultCode == RESULT_CANCELED && requestCode == SELECT_MUSIC_CODE) {
            String newMusic = data.getStringExtra("musicPath");
            if (!changeMusic(newMusic)) {
            }
        } else if (resultCode == RESULT_CANCELED && requestCode == SELECT_STICKER_CODE) {
            // -1 is the default when no id came back; a null sticker from ResourceManager is
            // ignored.
            Integer stickerId = data.getIntExtra("stickerId", -1);
            Sticker sticker = ResourceManager.getInstance().getSticker(stickerId);
            if (sticker != null) {
                addSticker(sticker);
            }
        }
    }

    private void showExitTips() {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setMessage(R.string.sv_photography_exit_tips)
                .setPositiveButton(R.string.sv_photography_exit_tips_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        backToMainActivity();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.sv_photography_exit_tips_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        CustomDialog ad = builder.create();
        ad.show();
    }

    @Override
    public void onBackPressed() {
        // Leaves directly only when nothing is recorded and no recording is running; otherwise it
        // asks for confirmation.
        if (mTotalSegments == 0 && !isRecording) {
            backToMainActivity();
            super.onBackPressed();
        } else {
            showExitTips();
        }
    }

    @Override
    protected void onDestroy() {
        releaseMediaPlayer();
        mRecordVideoFiles.clear();
        mRecordAudioFiles.clear();
        StickerManager.getInstance().release();
        // Calls the frame callback's finish hook so the watermark filters are released.
        mVideoDecodeFrameCallback.onDecodeFinished();
        super.onDestroy();
    }

    protected void gotoVideoPreviewActivity() {
        Intent intent = new Intent(this, VideoPreviewActivity.class);
        intent.putExtra("VideoUrl", mVideoUrl);
        startActivity(intent);
    }

    protected void backToMainActivity() {
        Intent intent = new Intent(PhotographActivity.this, MainActivity.class);
        // CLEAR_TOP brings back an existing MainActivity instead of stacking a new one, and this
        // activity finishes.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void releaseMediaPlayer() {
        try {
            if (mAudioPlayer != null) {
                mAudioPlayer.release();
                mAudioPlayer = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Start Recording
     */
    protected void startRecord() {
        // can not reach max segment
        if (mTotalSegments >= MAX_SEGMENTS) {
            // Refusal when the segment count is used up; the limit is formatted into the message.
            Toast.makeText(this, String.format(mResource.getString(R.string.sv_photography_max_segment),
                    MAX_SEGMENTS), Toast.LENGTH_SHORT).show();
        }
        // can not reach max duration
        else if (mReachMaxDuration || mTotalDurationMs >= MAX_DURATION_MS) {
            Toast.makeText(this,
                    String.format(mResource.getString(R.string.sv_photography_max_duration), MAX_DURATION_MS / 1000),
                    Toast.LENGTH_SHORT).show();
        } else {
            // begin record
            if (!isRecording) {
                mProgressBar.setIsDeleting(false);
                isRecording = true;
                // Rebuilds the watermark list from the current sticker views and hides those
                // views. The stickers are then drawn into the recorded frames by onFrameDecoded
                // instead of appearing on screen.
                WatermarkFilterMangaer.getInstance().clearAllEffect();
                StickerManager.getInstance().hideAllStickerView();
                for (StickerView stickerView : StickerManager.getInstance().getAllStickerViews()) {
                    WatermarkInfo.WatermarkPngsStickerInfo gifInfo = new WatermarkInfo.WatermarkPngsStickerInfo();
                    gifInfo.mBeginTimeMs = stickerView.getStartTimeMs();
                    gifInfo.mEndTimeMs = stickerView.getEndTimeMs();
                    gifInfo.mZoomScaleX = stickerView.getActualVideoScaleRatioX();
                    gifInfo.mZoomScaleY = stickerView.getActualVideoScaleRatioY();
                    // The angle is negated when passed to the watermark filter.
                    gifInfo.mRotateAngle = -stickerView.getRotation();
                    gifInfo.mPngFrameInterval = stickerView.getFrameDurationMs();
                    gifInfo.mDrawAlwaysForPath = true;
                    gifInfo.mPngWatermarkArray = stickerView.getPngPathList();
                    ArrayList<Point> stickerVideoPoints = stickerView
                            .getMovingVideoPathPoints();
                    // A sticker with a recorded movement path follows that path; otherwise it
                    // stays at its centre in video coordinates.
                    if(stickerVideoPoints.size() > 0) {
                        gifInfo.mWatermarkMovePath = stickerVideoPoints;
                    } else {
                        gifInfo.mInitPosition = new Point(stickerView.getVideoCenterX(), stickerView.getVideoCenterY());
                        Log.v(TAG,"gif pos:"+gifInfo.mInitPosition.x+":"+gifInfo.mInitPosition.y);
                    }
                    WatermarkFilterMangaer.getInstance().addWatermarkInfo(gifInfo);
                }

                // With no music chosen, a bundled silent asset is loaded, so the segment still has
                // audio to encode. If even that cannot load, nothing starts.
                if (mCurrentMusicPath != null || changeMusic("music/mute3seconds.mp3")){

                    // A newly chosen track restarts from its beginning; otherwise playback resumes
                    // where the last segment paused it.
                    if (mJustChangeMusic) {
                        mJustChangeMusic = false;
                        startMusic();
                    } else {
                        resumeMusic();
                    }
                    try {
                        // The AAC file is named by the same segment index as the video file, at
                        // the player's sample rate, with 2 channels. A failure here is only
                        // logged; later, addAudioTrack's file check decides whether the segment is
                        // kept.
                        mAacEncoder = new MediaCodecAudioEncoder(ApplicationManager.getInstance()
                                .getTempAudioName(mTotalSegments), mAudioPlayer.getSampleRate(), 2);
                        Log.e(TAG, "sample rate:" + mAudioPlayer.getSampleRate());
                        mAacEncoder.startThread();
                    } catch (Exception e) {
                        Log.e(TAG, "failed to open audio encoder:", e);
                    }

                    captureStartButton.setVisibility(View.GONE);
                    captureStopButton.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.VISIBLE);
                    filterNaviView.setVisibility(View.GONE);
                    captureDeleteButton.setVisibility(View.GONE);
                    captureDeleteButton.setBackgroundResource(R.drawable.sv_photograph_delete);
                    okButton.setVisibility(View.GONE);

                    mCurrentRecoredFilename = ApplicationManager.getInstance().getTempVideoName(
                            mTotalSegments);
                    // If the recorder cannot start, the watermark setup is released and the
                    // recording state is undone.
                    try {
                        mVideoSurface.startMovieRecording(mCurrentRecoredFilename);
                    } catch (Exception e) {
                        WatermarkFilterMangaer.getInstance().release();

                        isRecording = false;
                        return;
                    }
                    //once recording has started, deselect all sticker views
                    StickerManager.getInstance().deselectedAllStickerViews();

                    //add a new segement
                    addSegment();
                    if (toDelete) {
                        toDelete = false;
                    }
                }

            }
        }
    }

    /**
     * Stop Recording
     */
    protected synchronized void stopRecord() {
        if (isRecording) {
            if (mVideoSurface.isCameraRecording()) {
                mVideoSurface.stopMovieRecording();
            }
            isRecording = false;
            // Pausing, rather than stopping, lets the next segment continue the music from the
            // same point.
            pauseMusic();
            if (mAacEncoder != null) {
                try {
                    mAacEncoder.finishWritingInThread();
                } catch (Exception e) {
                    Log.e(TAG, "failed to stop encoder,", e);
                }

                mAacEncoder = null;
            }
            captureStartButton.setVisibility(View.VISIBLE);
            captureStopButton.setVisibility(View.GONE);
            StickerManager.getInstance().showAllStickersView();

            // The stored file's real length decides whether the segment is kept and what the bar
            // shows; the recorder's own count is only logged.
            int actualDuration = VideoAudioUtil.getVideoDuration(mCurrentRecoredFilename);
            try {
                // record too short
                if (actualDuration < MIN_RECORD_TIME_MS) {
                    removeTimeProgressBar();
                    checkAlbumButton();
                    checkToShowPreviewButton();
                    Toast.makeText(
                            getApplicationContext(),
                            String.format(mResource.getString(R.string.record_too_short),
                                    MIN_RECORD_TIME_MS / 1000), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Must run before mTotalSegments is incremented, so that the index still matches
                // the AAC file the encoder wrote.
                boolean result = addAudioTrack(mCurrentRecoredFilename, actualDuration);
                if (!result) {
                    removeTimeProgressBar();
                    checkAlbumButton();
                    return;
                }

                Log.v(TAG, "duration: " + mVideoSurface.getRecordDurationMs() + "/" + actualDuration);
                // The count and the duration are updated only after both files of the segment are
                // stored.
                mTotalSegments++;
                computeDuration();
                checkToShowPreviewButton();

                Log.v(TAG, "Record file" + mCurrentRecoredFilename);
            } catch (Exception e) {
                Log.e(TAG, "Failed to record:" + e.getMessage());
            }
            // Sets the last bar segment to the measured length; the early returns above skip this.
            updateTimeProgressBar(actualDuration);
            checkAlbumButton();
        }
    }

    /**
     * Only shows OK; hiding it is left to the delete and start handlers.
     */
    private void checkToShowPreviewButton() {
        if (mTotalDurationMs >= MIN_DURATION) {
            okButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the delete button whenever at least one segment exists, and resets its icon when none
     * remain.
     */
    private void checkAlbumButton() {
        if (mTotalSegments == 0) {
            captureDeleteButton.setVisibility(View.GONE);
            captureDeleteButton.setBackgroundResource(R.drawable.sv_photograph_delete);
        } else {
            captureDeleteButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the segment only if the encoder's AAC file exists for the current index, keeping the
     * two lists the same length.
     */
    private boolean addAudioTrack(String videoFile, int durationMs) {
        String musicFile = ApplicationManager.getInstance().getTempAudioName(mTotalSegments);
        boolean result;
        File f = new File(musicFile);
        if (!f.exists()) {
            result = false;
        } else {
            mRecordVideoFiles.add(videoFile);
            mRecordAudioFiles.add(musicFile);
            result = true;
        }
        return result;
    }

    /**
     * Reads the length of every stored file again each time, so the total always matches the files
     * in the lists.
     */
    private void computeDuration() {
        mTotalDurationMs = 0;
        for (String video : mRecordVideoFiles) {
            mTotalDurationMs += VideoAudioUtil.getVideoDuration(video);
        }
        Log.v(TAG, "Total duration:" + mTotalDurationMs);
    }

    /**
     * Adds one TemplateView per style category to the sticker bar, in list order. Each click
     * handler reads the category index back from the clicked view's id.
     */
    private void initTemplateButtons() {

        TemplateView moreStickerBtn = (TemplateView) findViewById(R.id.button_select_sticker);
        moreStickerBtn.setImageSticker(R.drawable.sv_button_more_sticker);

        List<VideoTemplateCategory> styleTemplateList = ResourceManager.getInstance()
                .getStyleTemplateList();

        LinearLayout itemsLayout = (LinearLayout) findViewById(R.id.ll_select_sticker);
        for (int i = 0; i < styleTemplateList.size(); i++) {
            TemplateView templateView = new TemplateView(this, null, styleTemplateList.get(i));
            templateView.setTemplateId(i);
            final ImageView templateCover = templateView.getCover();
            templateCovers.add(templateCover);
            templateView.getTemplateImage().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    // Templates cannot be changed during a recording.
                    if (isRecording) {
                        Toast.makeText(PhotographActivity.this,
                                R.string.sv_photography_no_change_during_recode, Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        final BorderlessProgressDialog addStickerDialog = new BorderlessProgressDialog(
                                PhotographActivity.this);
                        addStickerDialog.setCanceledOnTouchOutside(false);
                        addStickerDialog.show();
                        // The short sleep on a worker thread lets the progress dialog appear
                        // before the template switch runs back on the UI thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(50);
                                } catch (Exception e) {
                                }
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onLockSticker(false);
                                        // Hides the previous selection's cover and remembers it.
                                        // On the first pick, the previous index equals the new
                                        // one, so the same category counts as tapped again.
                                        if (currentTemplateTypeIndex != -1) {
                                            templateCovers.get(currentTemplateTypeIndex).setVisibility(
                                                    View.GONE);
                                            lastTemplateTypeIndex = currentTemplateTypeIndex;
                                        } else {
                                            lastTemplateTypeIndex = v.getId();
                                        }
                                        templateCover.setVisibility(View.VISIBLE);
                                        currentTemplateTypeIndex = v.getId();
                                        changeStickerTemplate();
                                        addStickerDialog.dismiss();
                                    }
                                });
                            }
                        }).start();
                    }

                }
            });
            itemsLayout.addView(templateView);
        }
    }

    /**
     * Applies the next template of the selected category: it restores the previous category's
     * thumbnail, picks the index, sets the filter, replaces all sticker views and changes the
     * music.
     */
    private void changeStickerTemplate() {
        // Change thumbnail
        if (lastTemplateTypeIndex != -1 && lastTemplateTypeIndex != currentTemplateTypeIndex) {
            VideoTemplateCategory lastTemplateCategory = ResourceManager.getInstance().getStyleTemplateList()
                    .get(lastTemplateTypeIndex);
            if (lastTemplateCategory != null && lastTemplateCategory.getTemplateList() != null) {
                TemplateView lastTemplateView = ((TemplateView) lvCatogory
                        .getChildAt(lastTemplateTypeIndex));
                lastTemplateView.setImage(lastTemplateCategory.getPath());
            }
        }
        // new template category
        VideoTemplateCategory templateCategory = ResourceManager.getInstance().getStyleTemplateList()
                        .get(currentTemplateTypeIndex);
        if (templateCategory != null && templateCategory.getTemplateList() != null) {
            // A new category starts at its first template, and a repeated tap advances. For
            // example, with three templates, taps on the same category give 0, 1, 2, then wrap
            // back to 0.
            if (lastTemplateTypeIndex != -1 && lastTemplateTypeIndex != currentTemplateTypeIndex) {
                currentTemplateIndex = 0;
            } else {
                currentTemplateIndex++;
            }

            if (currentTemplateIndex < 0 || currentTemplateIndex >= templateCategory
                    .getTemplateList().size()) {
                currentTemplateIndex = 0;
            }
            VideoTemplate currentVideoTemplate = templateCategory.getTemplateList().get(
                    currentTemplateIndex);
            if (currentVideoTemplate != null) {
                // A filter id of 0 keeps the current filter. Otherwise the id minus 1000 is used
                // as the overlay and navigator index.
                if (currentVideoTemplate.getFilterId() != 0) {
                    FilterManager.getInstance().setCurrentFilterById(currentVideoTemplate.getFilterId());
                    filterNaviView.setCurrentFilter(currentVideoTemplate.getFilterId() - 1000);
                    currentFilerIndex = currentVideoTemplate.getFilterId() - 1000;
                }

                // Change thumbnail
                TemplateView currentTemplateView = ((TemplateView) lvCatogory
                        .getChildAt(currentTemplateTypeIndex));
                // The category button shows the chosen template's thumbnail instead of the
                // category image.
                currentTemplateView.setImage(currentVideoTemplate.getThumbnailPath());
                // change sticker
                for(StickerView stickerview : StickerManager.getInstance().getAllStickerViews()){
                    playOutLayout.removeView(stickerview);
                }
                StickerManager.getInstance().release();
                // change music
                String newMusic = currentVideoTemplate.getMusicPath();
                // A template without music keeps the current track.
                if (newMusic != null && !changeMusic(newMusic)) {
                }
                if (currentVideoTemplate.getStickers() != null) {
                    for (Sticker sticker : currentVideoTemplate.getStickers()) {
                        if (sticker != null) {
                            addSticker(sticker);
                        }
                    }
                }
            }
        }

    }

    /**
     * Tries the path as an app asset first; if opening the asset throws, it falls back to a file
     * path and returns false only when no such file exists.
     */
    private boolean openMusic(AdvancedAudioPlayer player, String musicPath) {
        boolean result;
        try {
            AssetFileDescriptor afd = getAssets().openFd(musicPath);
            // The player is reset before each new source, so it can be reused for a different
            // track.
            player.reset();
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            if (afd != null) {
                afd.close();
            }
            result = true;
        } catch (Exception e) {
            File musicFile = new File(musicPath);
            if (!musicFile.exists()) {
                result = false;
            } else {
                player.reset();
                player.setDataSource(musicPath);
                result = true;
            }
        }

        return result;
    }

    /**
     * Probes the track with a temporary player to read its sample rate without touching the shared
     * player. Returns true only when the track is adopted and starts playing.
     */
    private boolean changeMusic(String musicPath) {
        boolean result = false;
        Log.e(TAG, "current sample rate:"+mCurrentSampleRate);
        AdvancedAudioPlayer player = new AdvancedAudioPlayer();
        if (!openMusic(player, musicPath)) {
            player.release();
        } else {
            int sampleRate = player.getSampleRate();
            player.release();
            // Once segments exist, their AAC files share mCurrentSampleRate, so a track at another
            // rate is refused. For example, 44100 recorded against a 48000 track shows a toast and
            // returns false.
            if (mTotalSegments > 0 && mCurrentSampleRate > 0 && sampleRate != mCurrentSampleRate) {
                Toast.makeText(this, getString(R.string.sv_photography_differnt_samplerate),
                        Toast.LENGTH_LONG).show();
                mJustChangeMusic = false;
            } else {
                mCurrentSampleRate = sampleRate;
                mJustChangeMusic = true;
                mCurrentMusicPath = musicPath;
                // Playback starts at once, so the user hears the new track as a preview before
                // recording.
                startMusic();
                result = true;
            }
        }
        return result;
    }

    /**
     * Reopens the current track in the shared player from its start, loops it, and refreshes
     * mCurrentSampleRate from what the player reports.
     */
    protected void startMusic() {
        if (mCurrentMusicPath != null) {
            if (openMusic(mAudioPlayer, mCurrentMusicPath)) {
                mCurrentSampleRate = mAudioPlayer.getSampleRate();
                mAudioPlayer.setLooping(true);
                mAudioPlayer.play();
            }
        }
    }

    private void initCamera() {
        mCurrentCameraFacing = CameraUtil.getCurrentCameraFacing();

        // 25 fps on JELLY_BEAN_MR2 and later, 15 fps before it.
        int frameRate = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? 25 : 15;
        // Preview and recording are both 480x480; the surface gets this activity's handler for
        // camera messages and the two filter callbacks.
        mVideoSurface = new CameraSurfaceView(this, 480, 480, frameRate, 480, 480, mCurrentCameraFacing,
                mVideoDecodeFrameCallback,mVideoCameraFrameCallback, mHandler);
        RelativeLayout.LayoutParams mediaParams = new RelativeLayout.LayoutParams(
                ScreenManager.getInstance().getWidthPixels(), mCameraPreviewHeight);

        mVideoSurface.setLayoutParams(mediaParams);
        mVideoSurface.setFocusableInTouchMode(true);
        mVideoSurface.setOnTouchListener(new View.OnTouchListener() {

            private float mX = 0;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Every touch cancels the pending auto-unlock; a finished swipe re-arms it below.
                cancelLockRunable();
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mX = motionEvent.getRawX();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Dragging moves the overlays only while the filter navigator is shown,
                        // meaning stickers are locked.
                        if (filterNaviView != null && filterNaviView.getVisibility() == View.VISIBLE) {
                            isChangingfilter = true;
                            slideFilterImage(motionEvent.getRawX() - mX);
                            filterTips.setVisibility(View.GONE);
                            mHandler.removeCallbacks(mFilterRunable);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        isChangingfilter = false;
                        boolean changeFilter = false;
                        if (filterNaviView != null && filterNaviView.getVisibility() == View.VISIBLE) {
                            // Without further touches, the lock releases 3 seconds after the
                            // finger lifts.
                            mHandler.postDelayed(mLockRunable, 3000);
                            // A swipe longer than half the screen width switches filters. For
                            // example, on a 1080-pixel screen, a 600-pixel drag to the right
                            // passes 540 and switches.
                            if (motionEvent.getRawX() - mX > mScreenWidth / 2) {
                                changeFilter = true;
                                filterNaviView.changeFilter(FILTER_DIRECTION.RIGHT);
                                changeFilterImage();
                            } else if (motionEvent.getRawX() - mX < -mScreenWidth / 2) {
                                changeFilter = true;
                                filterNaviView.changeFilter(FILTER_DIRECTION.LEFT);
                                changeFilterImage();
                            }
                        }
                        // A tap or short swipe clears sticker selection, passes the event to the
                        // camera view, and snaps any partly moved overlay.
                        if (!changeFilter) {
                            StickerManager.getInstance().deselectedAllStickerViews();
                            mVideoSurface.onTouchEvent(motionEvent);
                            changeFilterImage();
                        }
                        break;

                }
                // Returns false, so the event is not marked as consumed here.
                return false;
            }
        });
        mCameraPreviewLayout.addView(mVideoSurface);
        mVideoSurface.startCameraPreview();

    }

    public void resumeMusic() {
        if (!mAudioPlayer.isPlaying()) {
            mAudioPlayer.play();
        }
    }

    public void pauseMusic() {
        if (mAudioPlayer.isPlaying()) {
            mAudioPlayer.pause();
        }
    }

    private void addSticker(Sticker sticker) {
        // Each sticker is confined to a screen-width square.
        StickerView stickerView = new StickerView(this,sticker, new Rect(0, 0, mScreenWidth,
                mScreenWidth));
        final ImageView buttonGifClose = stickerView.getCloseButton();
        ImageView gifImageView = stickerView.getmGifImageView();
        gifImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // During recording, sticker touches are consumed without effect. Otherwise the
                // view is looked up by the integer id in its tag and handles the gesture itself.
                if(!isRecording) {
                    StickerView stickerView = StickerManager.getInstance().getStickerView((Integer) v.getTag());
                    if (stickerView != null) {
                        StickerManager.getInstance().setCurrentStickerView(stickerView);
                        return stickerView.onTouchEvent(v, event);
                    }
                }
                return true;
            }
        });

        buttonGifClose.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onClicked(View v) {
                // The close button's tag holds the sticker id, which is used to remove the view
                // from both the layout and the manager.
                int stickerId = (int) v.getTag();
                playOutLayout.removeView(StickerManager.getInstance().getStickerView(stickerId));
                StickerManager.getInstance().removeStickerView(stickerId);
            }
        });
        playOutLayout.addView(stickerView);
        StickerManager.getInstance().addStickerView(stickerView);
    }

    private void addSegment() {
        // Starts a bar segment at zero length; updateTimeProgressBar later grows it and
        // removeTimeProgressBar drops it.
        mProgressBar.addSegment(0);
    }

    private void updateTimeProgressBar(float timeMs) {
        mProgressBar.updateLastSegment(timeMs);
    }

    private void removeTimeProgressBar() {
        mProgressBar.removeLastSegment();
    }

    /**
     * Chooses how a partly dragged overlay settles. A nonzero x means it was moved: past half a
     * width, the neighbour takes over; otherwise it slides back. On a 1080-pixel screen, x = -600
     * makes the next overlay current and slides left, while x = -200 slides the current one back
     * to the right.
     */
    private void changeFilterImage() {
        if (filterLayouts[currentFilerIndex].getX() != 0) {
            float currentFilterX = filterLayouts[currentFilerIndex].getX();

            // A position at or beyond -W/2 promotes the next overlay. Between 0 and W/2, the
            // previous overlay was pulled in less than halfway, so both slide back left.
            if ((currentFilterX <= -mScreenWidth / 2) || (currentFilterX > 0 && currentFilterX < mScreenWidth / 2)) {
                if (currentFilterX <= -mScreenWidth / 2) {
                    leftIndex = currentFilerIndex;
                    currentFilerIndex++;
                } else {
                    leftIndex = currentFilerIndex - 1;
                }
                directionAuto = FILTER_DIRECTION.LEFT;
            } else if ((currentFilterX < 0 && currentFilterX > -mScreenWidth / 2) || currentFilterX >= mScreenWidth / 2) {
                if (currentFilterX >= mScreenWidth / 2) {
                    leftIndex = currentFilerIndex - 1;
                    currentFilerIndex--;
                } else {
                    leftIndex = currentFilerIndex;
                }
                directionAuto = FILTER_DIRECTION.RIGHT;
            }
            slideFilterImageAuto();
        }
    }

    /**
     * Animates the filter overlays step by step until one of them is fully in place.
     */
    private void slideFilterImageAuto() {
        // Moves the pair of overlays 15 dp per step and reposts itself until the incoming one
        // reaches x = 0. It then parks the other overlay a full width away, hides the divider, and
        // schedules hiding the current overlay after 500 ms.
        ScreenManager screenManager = ScreenManager.getInstance();

        // LEFT moves the right-hand overlay (leftIndex + 1) toward 0 and keeps the left one
        // attached one width to its left.
        if (directionAuto == FILTER_DIRECTION.LEFT) {
            float rightX = filterLayouts[leftIndex + 1].getX();
            rightX = rightX - screenManager.dpToPx(15);
            if (rightX <= 0) {
                filterLayouts[leftIndex + 1].setX(0);
                filterLayouts[leftIndex].setX(-mScreenWidth);
                whiteline.setX(0);
                whiteline.setVisibility(View.GONE);
                mHandler.postDelayed(mFilterRunable, 500);
            } else {
                filterLayouts[leftIndex + 1].setX(rightX);
                filterLayouts[leftIndex].setX(rightX - mScreenWidth);
                whiteline.setX(rightX);
                mHandler.postDelayed(mSlideFilterRunable, 1);
            }
        } else if (directionAuto == FILTER_DIRECTION.RIGHT) {
            // RIGHT moves the left-hand overlay toward 0 and keeps the right one attached one
            // width to its right.
            float leftX = filterLayouts[leftIndex].getX();
            leftX = leftX + screenManager.dpToPx(15);
            if (leftX >= 0) {
                filterLayouts[leftIndex].setX(0);
                filterLayouts[leftIndex + 1].setX(mScreenWidth);
                whiteline.setX(0);
                whiteline.setVisibility(View.GONE);
                mHandler.postDelayed(mFilterRunable, 500);
            } else {
                filterLayouts[leftIndex].setX(leftX);
                filterLayouts[leftIndex + 1].setX(mScreenWidth + leftX);
                whiteline.setX(mScreenWidth + leftX);
                mHandler.postDelayed(mSlideFilterRunable, 1);
            }
        }
    }

    /**
     * Moves the current and neighbouring filter overlays with the finger.
     */
    private void slideFilterImage(float offsetX) {
        // Places the neighbour on the side the finger moves from and brings both overlays and the
        // divider to the front. The first and last overlays have no neighbour on their outer side,
        // so nothing moves there. For a drag of -300 on a 1080 screen, the next overlay sits at
        // 780, the current one at -300, and the divider at 780.
        if (offsetX < 0) {
            if (currentFilerIndex != FILTER_NUMBER - 1) {
                filterLayouts[currentFilerIndex + 1].setVisibility(View.VISIBLE);
                filterLayouts[currentFilerIndex].setVisibility(View.VISIBLE);
                whiteline.setVisibility(View.VISIBLE);
                filterLayouts[currentFilerIndex].bringToFront();
                filterLayouts[currentFilerIndex + 1].bringToFront();
                whiteline.bringToFront();
                // The modulo keeps positions within one screen width when a drag runs longer than
                // the screen.
                filterLayouts[currentFilerIndex + 1].setX((mScreenWidth + offsetX) % mScreenWidth);
                filterLayouts[currentFilerIndex].setX((offsetX) % mScreenWidth);
                whiteline.setX((mScreenWidth + offsetX) % mScreenWidth);
            }
        } else if (offsetX > 0) {
            if (currentFilerIndex != 0) {
                filterLayouts[currentFilerIndex - 1].setVisibility(View.VISIBLE);
                filterLayouts[currentFilerIndex].setVisibility(View.VISIBLE);
                whiteline.setVisibility(View.VISIBLE);
                filterLayouts[currentFilerIndex].bringToFront();
                filterLayouts[currentFilerIndex - 1].bringToFront();
                whiteline.bringToFront();
                filterLayouts[currentFilerIndex - 1].setX((offsetX) % mScreenWidth - mScreenWidth);
                filterLayouts[currentFilerIndex].setX((offsetX) % mScreenWidth);
                whiteline.setX(offsetX % mScreenWidth);
            }
        }
    }

    /**
     * Posted 3 seconds after locking or after a swipe ends; it unlocks stickers and hides the
     * filter UI.
     */
    Runnable mLockRunable = new Runnable() {
        @Override
        public void run() {
            onLockSticker(false);
        }
    };

    /**
     * Runs 500 ms after an overlay settles, hiding the tint of the current filter position.
     */
    Runnable mFilterRunable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "set filter INVISIBLE");
            filterLayouts[currentFilerIndex].setVisibility(View.GONE);
        }
    };

    /**
     * One step of the automatic slide, reposted every millisecond until the slide finishes.
     */
    Runnable mSlideFilterRunable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "slide filter");
            slideFilterImageAuto();
        }
    };

    private void cancelLockRunable() {
        if (mLockRunable != null)
            mHandler.removeCallbacks(mLockRunable);
    }

    /**
     * Locking stickers shows the filter navigator and tips, and arms a 3-second auto-unlock.
     * Unlocking hides them. Selection is cleared in both cases.
     */
    public void onLockSticker(boolean isLocked) {
        mIsStickerLocked = isLocked;
        StickerManager.getInstance().deselectedAllStickerViews();
        StickerManager.getInstance().setLock(mIsStickerLocked);
        ImageButton lockSelect = (ImageButton) findViewById(R.id.button_lock_sticker);
        if (mIsStickerLocked) {
            lockSelect.setImageDrawable(getResources().getDrawable(R.drawable.sv_sticker_unlock));
            filterNaviView.setVisibility(View.VISIBLE);
            filterNaviView.bringToFront();
            filterTips.setVisibility(View.VISIBLE);
            filterTips.bringToFront();
            cancelLockRunable();
            mHandler.postDelayed(mLockRunable, 3000);
        } else {
            lockSelect.setImageDrawable(getResources().getDrawable(R.drawable.sv_sticker_lock));
            filterNaviView.setVisibility(View.GONE);
            filterTips.setVisibility(View.GONE);
        }

    }

    /**
     * Flips the lock; the lock button calls it only when no recording is running.
     */
    public void onToggleLock() {
        onLockSticker(!mIsStickerLocked);
    }
}

/*
 * Lets the user pick a window of at most MAX_DURATION_MS from a music track and saves that window
 * as a new audio file. mAudioPlayer previews the track. Dragging on mProgressBar moves
 * mStartPosMs, and mAudioPlayCallback draws playback progress and pauses at the window's end. On
 * confirm, cutAudio points a second, encode-only player (mAudioDecoder) at mStartPosMs, and
 * mAudioForEncodeCallback feeds each decoded chunk to mAacEncoder until the window is passed or
 * the track ends. UI work from the callbacks is posted through mHandler, and the result reaches
 * the host activity as VideoAudioUtil.TEMP_LOCAL_AUDIO_FILE; that activity must implement
 * SelectLocalMusicCallback.
 */
package com.yy.shortvideo.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.yy.shortvideo.R;
import com.yy.shortvideo.callback.AudioDecodeCallback;
import com.yy.shortvideo.callback.ProgressDialogCancelCallback;
import com.yy.shortvideo.callback.SelectLocalMusicCallback;
import com.yy.shortvideo.entity.MusicInfo;
import com.yy.shortvideo.mediacodec.audio.MediaCodecAudioEncoder;
import com.yy.shortvideo.mediacodec.audio.audioplayer.AdvancedAudioPlayer;
import com.yy.shortvideo.utils.Log;
import com.yy.shortvideo.utils.OnSingleClickListener;
import com.yy.shortvideo.utils.ProgressDialogUtil;
import com.yy.shortvideo.utils.VideoAudioUtil;
import com.yy.shortvideo.utils.VideoTimeUtil;

public class CutMusicPopupWindow extends PopupWindow {
    private static final String TAG = "PopupWindow";

    /**
     * Longest cut in milliseconds; it is also the scale for play progress, so a progress of 1
     * stands for 20000 ms.
     */
    private static final int MAX_DURATION_MS = 20000;

    protected Activity mActivity;
    protected MusicInfo mMusicInfo;
    protected ImageView mBackBtn;
    protected ImageView mConfirmBtn;
    protected TextView mMusicTitle;
    protected ShapeProgressBar mProgressBar;
    private TextView mStartTimeTextView;
    private TextView mEndTimeTextView;
    private String mMusicUrl;
    /**
     * Start of the selected window in track milliseconds; the touch listener keeps it between 0
     * and mDurationMs - mMaxMusicTime.
     */
    protected int mStartPosMs = 0;
    private int mDurationMs = 0;
    protected Handler mHandler = new Handler();
    /**
     * Wall-clock times used by the preview callback: the start time is reset on each start or
     * seek, and the last time throttles progress updates.
     */
    private long mAudioPlayLastTime = -1;
    private long mAudioPlayStartTime;
    /**
     * Set when the progress dialog is cancelled, so the finished encode neither closes the dialog
     * nor reports a file.
     */
    private boolean mCancelEncode;
    /**
     * Set when a chunk could not be written or the file not finished, so the cut is not reported.
     */
    private boolean mEncodeFailed;
    protected int mCurrentSampleRate;
    protected AdvancedAudioPlayer mAudioPlayer;
    /**
     * Window length in milliseconds: MAX_DURATION_MS, or the whole track when the track is
     * shorter.
     */
    protected int mMaxMusicTime;

    /**
     * Non-null only from a successful cutAudio until decodeFinished clears it.
     */
    private MediaCodecAudioEncoder mAacEncoder = null;
    /**
     * Second player over the same source, in encode-only mode, that decodes the selected window
     * for mAacEncoder.
     */
    private AdvancedAudioPlayer mAudioDecoder = null;

    OnSingleClickListener singleClickListener = new OnSingleClickListener() {
        @Override
        public void onClicked(View v) {
            final int id = v.getId();

            if (id == R.id.sv_cutmusic_window_back) {
                dismiss();
            } else if (id == R.id.sv_cutmusic_window_confirm) {
                cutAudio();
            }
        }
    };

    /**
     * Preview callback; it measures progress by wall-clock time since resetPlayTime, not by the
     * frame timestamp.
     */
    AudioDecodeCallback mAudioPlayCallback = new AudioDecodeCallback() {
        @Override
        public void onPause() {

        }

        @Override
        public void onRestart() {

        }

        @Override
        public void preStart() {
            resetPlayTime();
        }

        @Override
        public void decodeAFrame(byte[] data, long timestamp) {
            long ct = System.currentTimeMillis();
            // Example: a frame arriving 1500 ms after the last reset gives an offset of 1500,
            // drawn as 1500 / 20000 = 0.075 of the bar.
            int offset = (int) (ct - mAudioPlayStartTime);
            // At most one progress update per 10 ms; frames inside that gap only skip the redraw.
            if (ct - mAudioPlayLastTime < 10) {
                return;
            }
            mAudioPlayLastTime = ct;
            updatePlayProgress(offset);
        }

        @Override
        public void decodeFinished() {
            // Fills the bar to the window's end and, through updatePlayProgress, pauses the
            // preview.
            updatePlayProgress(mMaxMusicTime);
        }
    };

    ProgressDialogCancelCallback mProgressDialogCancelCallback = new ProgressDialogCancelCallback() {
        @Override
        public void onCancel() {
            // Only sets the flag and stops the decoder; decodeFinished reads the flag and skips
            // the close-and-report step.
            mCancelEncode = true;
            if (mAudioDecoder != null) {
                mAudioDecoder.stop();
            }
        }
    };

    AudioDecodeCallback mAudioForEncodeCallback = new AudioDecodeCallback() {
        private long mStartTime = -1;

        @Override
        public void preStart() {
            mStartTime = System.currentTimeMillis();
        }

        @Override
        public void onPause() {

        }

        @Override
        public void onRestart() {

        }

        @Override
        public void decodeAFrame(byte[] data, long timestamp) {
            // The timestamp is divided by 1000 to compare it with millisecond positions, so it is
            // taken to be in microseconds.
            long pts = timestamp / 1000;
            // Frames past start + MAX_DURATION_MS are not written. For a start of 5000 ms, a frame
            // at 25001 ms ends the cut. The stop is posted through mHandler instead of being
            // called inside this callback.
            if (pts > mStartPosMs + MAX_DURATION_MS) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mAudioDecoder.stop();
                    }
                });
            } else {
                if (mAacEncoder != null) {
                    try {
                        mAacEncoder.writeChunk(data, 0, data.length);
                    } catch (Exception e) {
                        Log.e(TAG, "failed to encode audio:", e);
                        mEncodeFailed = true;
                    }
                }
            }
        }

        @Override
        public void decodeFinished() {
            if (mAacEncoder != null) {
                try {
                    mAacEncoder.finishWriting();
                    mAacEncoder.close();
                } catch (Exception e) {
                    Log.e(TAG, "failed to finish encoding:", e);
                    mEncodeFailed = true;
                }
                // Cleared even when finishing throws, so the next cutAudio builds a fresh encoder.
                mAacEncoder = null;
            }

            // Only an uncancelled run closes the dialog, and only a whole file dismisses the popup
            // and is reported; a failed one shows the invalid-audio tips.
            if (!mCancelEncode) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogUtil.getInstance().closeProgressDialog();
                        if (mEncodeFailed) {
                            showInvalidAudioTips();
                            return;
                        }
                        dismiss();
                        ((SelectLocalMusicCallback) mActivity).OnCutMusicConfirm(VideoAudioUtil.TEMP_LOCAL_AUDIO_FILE);
                    }
                });
            }
        }
    };

    /**
     * Dragging on the bar moves the window: swiping left moves the start later, and swiping right
     * moves it earlier.
     */
    View.OnTouchListener mProgressTouchListener = new View.OnTouchListener() {
        float startX = 0;

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            int action = motionEvent.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                // Remembers the touch x. It only advances when the start actually changes, so
                // small moves add up until they pass 10 px.
                startX = motionEvent.getRawX();
            } else if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
                float destX = motionEvent.getRawX();
                float diff = startX - destX;

                // Moves under 10 px are ignored, but a release always applies.
                if (Math.abs(diff) > 10 || action == MotionEvent.ACTION_UP) {

                    // One full bar width equals mMaxMusicTime. Example: on a bar 1000 px wide with
                    // a 20000 ms window, a finger moved 50 px left gives a diff of 50, and the
                    // start grows by 1000 ms.
                    float newStartTime = mStartPosMs + diff / mProgressBar.getWidth() * mMaxMusicTime;
                    // Clamped first so the window never runs past the track end, then to zero. For
                    // a track no longer than the window, both bounds give 0.
                    if (newStartTime > mDurationMs - mMaxMusicTime) {
                        newStartTime = mDurationMs - mMaxMusicTime;
                    }
                    if (newStartTime < 0) {
                        newStartTime = 0;
                    }

                    if (newStartTime != mStartPosMs || action == MotionEvent.ACTION_UP) {
                        mStartPosMs = (int) newStartTime;

                        // Releasing restarts the preview from the new start and resets its clock;
                        // while dragging, the preview stays paused.
                        if (action == MotionEvent.ACTION_UP) {
                            if (!mAudioPlayer.isPlaying()) {
                                mAudioPlayer.play();
                            }
                            mAudioPlayer.seekTo(mStartPosMs);
                            resetPlayTime();
                        } else if (mAudioPlayer.isPlaying()) {
                            mAudioPlayer.pause();
                        }

                        updateTimeTextView();
                        // The start marker wraps every window length: a start of 25000 ms with a
                        // 20000 ms window is drawn at 5000 / 20000 = 0.25.
                        float newStartX = (mStartPosMs % mMaxMusicTime);
                        mProgressBar.setStartProgress(newStartX / mMaxMusicTime);
                        // Play progress goes back to zero because the preview restarts from the
                        // new start.
                        mProgressBar.setPlayProgress(0);

                        startX = destX;
                    }
                }
            }

            // Consumes every event so the bar keeps receiving the move and up events of the drag.
            return true;
        }
    };

    /**
     * Builds the views, opens the track in both players and starts the preview. If either
     * setDataSource throws, the invalid-audio tips are shown and the constructor returns before
     * the duration is read, leaving the window length at 0 and nothing playing.
     */
    @SuppressWarnings("deprecation")
    public CutMusicPopupWindow(Activity activity, MusicInfo musicInfo, int currentSampleRate) {
        super(activity);

        this.mActivity = activity;
        this.mMusicInfo = musicInfo;
        this.mCurrentSampleRate = currentSampleRate;
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.sv_cutmusic_window, null);

        mBackBtn = (ImageView) view.findViewById(R.id.sv_cutmusic_window_back);
        mConfirmBtn = (ImageView) view.findViewById(R.id.sv_cutmusic_window_confirm);
        mStartTimeTextView = (TextView) view.findViewById(R.id.sv_cutmusic_window_starttime);
        mEndTimeTextView = (TextView) view.findViewById(R.id.sv_cutmusic_window_endtime);
        mMusicTitle = (TextView) view.findViewById(R.id.sv_cutmusic_window_title);
        mProgressBar = (ShapeProgressBar) view.findViewById(R.id.sv_cutmusic_progress);
        mProgressBar.setOnTouchListener(mProgressTouchListener);

        initViewAndListener();

        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.style.Dialog);
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        setBackgroundDrawable(dw);

        mMusicUrl = musicInfo.getUrl();
        mAudioPlayer = new AdvancedAudioPlayer();
        mAudioPlayer.reset();
        try {
            mAudioPlayer.setAudioDecodeCallback(mAudioPlayCallback);
            mAudioPlayer.setDataSource(mMusicUrl);
        } catch (Exception e) {
            Log.e(TAG, "Failed to play:", e);
            showInvalidAudioTips();
            return;
        }

        mAudioDecoder = new AdvancedAudioPlayer();
        mAudioDecoder.setEncodeOnly(true);
        mAudioDecoder.setPlayPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        try {
            mAudioDecoder.setAudioDecodeCallback(mAudioForEncodeCallback);
            mAudioDecoder.setDataSource(mMusicUrl);
        } catch (Exception e) {
            Log.e(TAG, "Failed to play:", e);
            showInvalidAudioTips();
            return;
        }

        mDurationMs = (int) mAudioPlayer.getDurationMs();
        mMaxMusicTime = MAX_DURATION_MS;
        if (mMaxMusicTime > mDurationMs) {
            mMaxMusicTime = mDurationMs;
        }
        // Tracks of at least MAX_DURATION_MS get a bar limit of 1, and shorter tracks get their
        // fraction of it; 8000 ms gives 0.4. This matches the play progress, which is also divided
        // by MAX_DURATION_MS.
        mProgressBar.setMaxProress(mDurationMs >= MAX_DURATION_MS ? 1 : mDurationMs / (float) MAX_DURATION_MS);
        mStartPosMs = 0;
        updateTimeTextView();

        mAudioPlayer.play();
    }

    protected void initViewAndListener() {
        mMusicTitle.setText(mMusicInfo.getTitle());

        mBackBtn.setOnClickListener(singleClickListener);
        mConfirmBtn.setOnClickListener(singleClickListener);
    }

    /**
     * Shows the window as its start and start + mMaxMusicTime, for example 5000 ms to 25000 ms on
     * a long track.
     */
    private void updateTimeTextView() {
        int endTimeMs = mStartPosMs + mMaxMusicTime;

        mStartTimeTextView.setText(VideoTimeUtil.getHMS(mStartPosMs));
        mEndTimeTextView.setText(VideoTimeUtil.getHMS(endTimeMs));
    }

    /**
     * Confirming the message closes both the dialog and this popup, and closing the popup releases
     * the players.
     */
    private void showInvalidAudioTips() {
        CustomDialog.Builder builder = new CustomDialog.Builder(mActivity);
        builder.setMessage(R.string.sv_cutmusicpopupwindow_invalid_audio)
                .setPositiveButton(R.string.sv_photography_exit_tips_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                dismiss();
                            }
                        });

        CustomDialog ad = builder.create();
        ad.show();
    }

    /**
     * Restores full activity opacity and releases both players, swallowing their errors. Nulling
     * the players makes a later dismiss skip them.
     */
    @Override
    public void dismiss() {
        super.dismiss();

        WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
        lp.alpha = 1f;
        mActivity.getWindow().setAttributes(lp);
        if (mAudioPlayer != null) {
            try {
                mAudioPlayer.release();
            } catch (Exception e) {
            }
            mAudioPlayer = null;
        }
        if (mAudioDecoder != null) {
            try {
                mAudioDecoder.release();
            } catch (Exception e) {
            }
            mAudioDecoder = null;
        }
    }

    /**
     * Called when the preview starts and after each seek, so progress counts from the new start.
     */
    private void resetPlayTime() {
        mAudioPlayStartTime = System.currentTimeMillis();
        mAudioPlayLastTime = mAudioPlayStartTime;
    }

    /**
     * Progress is divided by MAX_DURATION_MS, not by the window length, to match the bar limit set
     * in the constructor. Once the elapsed time reaches mMaxMusicTime the preview is paused, so it
     * stops at the window's end.
     */
    private void updatePlayProgress(final float durationInMs) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                float progress = durationInMs / MAX_DURATION_MS;
                mProgressBar.setPlayProgress(progress);
                if (durationInMs >= mMaxMusicTime && mAudioPlayer != null &&
                        mAudioPlayer.isPlaying()) {
                    mAudioPlayer.pause();
                }
            }
        });
    }

    /**
     * Stops the preview, then either refuses the track or starts the encode-only decode from
     * mStartPosMs; mAudioForEncodeCallback does the rest.
     */
    private void cutAudio() {
        if (mAudioPlayer != null) {
            mAudioPlayer.stop();
        }

        // A positive mCurrentSampleRate must match the track's rate, while zero or less skips the
        // check. On a mismatch nothing is encoded and the popup stays open.
        if (mCurrentSampleRate > 0 &&
                mAudioPlayer.getSampleRate() != mCurrentSampleRate) {
            Toast.makeText(mActivity, mActivity.getString(
                            R.string.sv_photography_differnt_samplerate),
                    Toast.LENGTH_LONG).show();
        } else {
            try {
                mAacEncoder = new MediaCodecAudioEncoder(VideoAudioUtil.TEMP_LOCAL_AUDIO_FILE,
                        mAudioPlayer.getSampleRate(), 2);
            } catch (Exception e) {
                // Returns before the progress dialog is shown, so only the stopped preview is
                // left.
                Log.e(TAG, "Failed to initiate aac encoder:", e);
                return;
            }

            // Cleared each run so an earlier cancel or failure does not suppress this result.
            mCancelEncode = false;
            mEncodeFailed = false;
            ProgressDialogUtil.getInstance().showProgressDialog(mActivity, mHandler,
                    mActivity.getResources().getString(R.string.sv_cutmusicpopupwindow_processing),
                    mProgressDialogCancelCallback);

            // The seek must come before play so decoding begins at the window start.
            mAudioDecoder.seekTo(mStartPosMs);
            mAudioDecoder.play();
        }
    }
}

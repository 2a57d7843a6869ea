/*
 * Lets the user pick a cover frame from a video by dragging a thumb along a strip of twelve
 * thumbnails, and returns the chosen time in milliseconds. The incoming "VideoSelectMs" extra sets
 * the start position. A square SurfaceView shows a paused MediaPlayer that seeks as the thumb
 * moves, and the thumb's image is replaced by a still frame when the finger lifts. Thumbnails
 * reach the views through mHandler, which uses arg1 as the slot. moveTrackBar and
 * setTrackBarPosition map between position and time in opposite directions, over the span
 * mTrackBarMaxX - mTrackBarWidth.
 */
package com.yy.shortvideo.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.yy.shortvideo.R;
import com.yy.shortvideo.model.ScreenManager;
import com.yy.shortvideo.model.VideoThumbManager;
import com.yy.shortvideo.utils.Log;
import com.yy.shortvideo.utils.OnSingleClickListener;
import com.yy.shortvideo.utils.VideoAudioUtil;
import com.yy.shortvideo.view.RoundedImageView;

public class SelectFrontPage extends BaseActivity {
	protected static final String TAG = "SelectFrontPage";
	protected String mVideoUrl;
	/**
	 * Selected cover time in milliseconds. It starts from the "VideoSelectMs" extra and is the
	 * value confirm sends back.
	 */
	protected int mSelectedTimeMs = 0;
	protected long mVideoDuration = 0;
	private static final int BITMAP_NUMBER = 12;
	private static final int BITMAP_SIZE_PX = 32;
	protected ImageView[] mImageViews = new ImageView[BITMAP_NUMBER];
	protected RoundedImageView mMovingTrackBar;
	protected FrameLayout mMovingTrackBarLayout;
	/**
	 * Set when a touch lands on the thumb layout and cleared on ACTION_UP. onTouchEvent only drags
	 * while it is set.
	 */
	protected boolean mTrackBarOnTouchEvent;
	/**
	 * mTrackBarMaxX is the strip width in pixels (screen width minus 30dp). mTrackBarWidth is the
	 * thumb width, read from the outline view's layout width.
	 */
	protected int mTrackBarMaxX, mTrackBarWidth;
	/**
	 * Raw X of the previous touch event, so each move applies only the change since the last
	 * event.
	 */
	private float mTrackBarOrignalRawX;
	protected RelativeLayout mSurfaceViewLayout;
	protected VideoThumbManager mVideoThumbManager = null;
	public static final int MSG_GETAPICTURE = 0;
	public static final int MSG_GETBIGPICTURE = 1;
	protected MediaPlayer mPlayer;
	protected SurfaceView mSurfaceView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_front_page);
		mVideoUrl = getIntent().getStringExtra("VideoUrl");
		mSelectedTimeMs = getIntent().getIntExtra("VideoSelectMs", 0);
		mVideoDuration = VideoAudioUtil.getVideoDuration(mVideoUrl);
		RoundedImageView tempImageView = (RoundedImageView) findViewById(R.id.moving_track_bar);
		tempImageView.setRoundPx(25);
		tempImageView = (RoundedImageView) findViewById(R.id.moving_track_bar_outline);
		tempImageView.setRoundPx(30);
		mMovingTrackBar = (RoundedImageView) findViewById(R.id.moving_track_bar);
		mMovingTrackBarLayout = (FrameLayout) findViewById(R.id.moving_track_bar_layout);
		mSurfaceViewLayout = (RelativeLayout) findViewById(R.id.layout_surfaceview);
		showBelowImages();
		initSurfaceView();
		mMovingTrackBarLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returns false so this listener does not consume the touch. It only records that
				// the drag began on the thumb; the movement itself is followed in onTouchEvent.
				mTrackBarOnTouchEvent = true;
				return false;
			}
		});
		findViewById(R.id.btn_back).setOnClickListener(buttonHandler);
		findViewById(R.id.btn_confirm).setOnClickListener(buttonHandler);
		// tempImageView now refers to the outline view, so the thumb width comes from the
		// outline's layout width.
		ViewGroup.LayoutParams tempviewlayoutparams = tempImageView
				.getLayoutParams();
		mTrackBarWidth = tempviewlayoutparams.width;
		
		// Needs mTrackBarMaxX from showBelowImages and mTrackBarWidth from the line above, so it
		// must stay after both.
		setTrackBarPosition();
	}

	protected void initSurfaceView() {
		if (mSurfaceView == null) {
			mSurfaceView = new SurfaceView(this);
			mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
				// The player goes with its surface; surfaceCreated opens a new one when it comes back.
				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
					if (mPlayer != null) {
						mPlayer.release();
						mPlayer = null;
					}
				}

				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					// Starting then pausing leaves the player prepared but still, and seekTo
					// places it at the selected time so the surface shows that frame. Failures are
					// only logged, which leaves mPlayer set even if preparing failed.
					mPlayer = new MediaPlayer();
					try {
						mPlayer.reset();
						mPlayer.setDataSource(mVideoUrl);
						mPlayer.setDisplay(holder);
						mPlayer.prepare();
						mPlayer.start();
						mPlayer.pause();
						mPlayer.seekTo(mSelectedTimeMs);
					} catch (Exception e) {
						Log.e(TAG,
								"Failed to open video:" + e.getMessage());
					}
				}

				@Override
				public void surfaceChanged(SurfaceHolder holder, int format,
						int width, int height) {
				}
			});
			ScreenManager sm = ScreenManager.getInstance();
			int w = sm.getWidthPixels();
			// Height equals width, so the preview is a full-width square.
			int h = (int) (w * 1.0f);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w,
					h);
			mSurfaceView.setLayoutParams(lp);
			// Index -1 appends the surface after any existing children of the layout.
			mSurfaceViewLayout.addView(mSurfaceView, -1);
		}
	}

	OnSingleClickListener buttonHandler = new OnSingleClickListener() {
		@Override
		public void onClicked(View view) {
			switch (view.getId()) {
			case R.id.btn_back:
				// Back ends with RESULT_OK and no data, while confirm ends with RESULT_CANCELED plus
				// the extra. Callers tell them apart by this.
				setResult(RESULT_OK, null);
				SelectFrontPage.this.finish();
				break;
			case R.id.btn_confirm:
				Intent intent = new Intent();
				intent.putExtra("VideoSelectMs", mSelectedTimeMs);
				setResult(RESULT_CANCELED, intent);
				SelectFrontPage.this.finish();
				break;
			default:
				break;
			}
		}
	};

	protected void showBelowImages() {
		ScreenManager sm = ScreenManager.getInstance();
		// Example: if 30dp is 90px on a 1080px-wide screen, the track is 990px.
		int trackWidth = sm.getWidthPixels() - sm.dpToPx(30);
		mTrackBarMaxX = trackWidth;
		Log.e(TAG, "width: " + trackWidth + "," + mTrackBarWidth);
		FrameLayout imageviewslayout = (FrameLayout) findViewById(R.id.image_view_layout);
		// Thumbnails sit at equal steps across the track minus 8dp. With a 990px track and 8dp as
		// 24px, each step is (990 - 24) / 12 = 80px, so thumbnail i is placed at 80 * i.
		int bitmapItemWidth = (trackWidth - sm.dpToPx(8)) / BITMAP_NUMBER;
		int bmpSize = sm.dpToPx(BITMAP_SIZE_PX);
		FrameLayout.LayoutParams layoutParams;
		for (int i = 0; i < BITMAP_NUMBER; i++) {
			layoutParams = new FrameLayout.LayoutParams(bmpSize, bmpSize);
			layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParams.leftMargin = bitmapItemWidth * i;
			layoutParams.topMargin = 0;
			mImageViews[i] = new RoundedImageView(this);
			mImageViews[i].setLayoutParams(layoutParams);
			mImageViews[i].setScaleType(ImageView.ScaleType.FIT_XY);
			imageviewslayout.addView(mImageViews[i]);
		}
		mVideoThumbManager = new VideoThumbManager();
		// mHandler is passed in so thumbnails can be posted back. Its MSG_GETAPICTURE case uses
		// arg1 as the index into mImageViews, so arg1 must stay below BITMAP_NUMBER.
		mVideoThumbManager.getBitmapsFromVideo(mHandler, 0, mVideoUrl,
				mVideoDuration, mSelectedTimeMs, BITMAP_NUMBER,
				sm.dpToPx(BITMAP_SIZE_PX));
	}

	@Override
	protected void onDestroy() {
		mImageViews = null;
		if (mVideoThumbManager != null)
			mVideoThumbManager.release();
		// Thumbnails already posted would land on the views nulled above.
		mHandler.removeCallbacksAndMessages(null);
		if (mPlayer != null) {
			try {
				if (mPlayer.isPlaying()) {
					mPlayer.pause();
				}
				mPlayer.release();
			} catch (Exception e) {
			}
			mPlayer = null;
		}
		if (mSurfaceView != null) {
			mSurfaceView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Raw screen X is used because the thumb itself moves, which would shift coordinates taken
		// relative to a view.
		float x = event.getRawX();

		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mTrackBarOrignalRawX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mTrackBarOnTouchEvent) {
				float movement = x - mTrackBarOrignalRawX;
				mTrackBarOrignalRawX = x;
				moveTrackBar(movement);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mTrackBarOnTouchEvent) {
				getBigThumbByTimeMs();
				mTrackBarOnTouchEvent = false;
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(event);
	}

	private void moveTrackBar(float movement) {
		// 计算滑块的新位置
		float futureX = mMovingTrackBarLayout.getX() + movement;
		// Clamp so the thumb layout stays within 0 to mTrackBarMaxX minus its own width.
		if (futureX < 0)
			futureX = 0;
		else if (futureX > mTrackBarMaxX - mMovingTrackBarLayout.getWidth())
			futureX = mTrackBarMaxX - mMovingTrackBarLayout.getWidth();

		if (futureX >= -10
				&& futureX <= mTrackBarMaxX - mTrackBarWidth + 10) {
			mMovingTrackBarLayout.setX(futureX);
			// Maps position to time over the span the thumb can travel. Example: with
			// mTrackBarMaxX 990, mTrackBarWidth 90 and a 60000ms video, futureX 450 gives 60000 *
			// 450 / 900 = 30000ms.
			int currentMs = (int) (mVideoDuration * futureX
					/ (mTrackBarMaxX - mTrackBarWidth));
			if (currentMs < 0)
				currentMs = 0;
			else if (currentMs > mVideoDuration)
				currentMs = (int) mVideoDuration;
			// Seeks only when the time changes by at least 50ms, so tiny moves do not start a seek
			// on every move event.
			if (Math.abs(currentMs - mSelectedTimeMs) >= 50) {
				mSelectedTimeMs = currentMs;
				if (mPlayer != null)
					mPlayer.seekTo(mSelectedTimeMs);
			}
		}
	}

	private boolean getBigThumbByTimeMs() {
		// 取选中时间点的视频帧作为滑块预览图
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		Bitmap bitmap = null;
		try {
			retriever.setDataSource(mVideoUrl);
			// Milliseconds are converted to microseconds. OPTION_CLOSEST_SYNC takes the nearest
			// sync frame, so the image can sit a little off the exact time. This runs on the UI
			// thread once at the end of each drag.
			bitmap = retriever.getFrameAtTime(mSelectedTimeMs * 1000L,
					MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
		} catch (IllegalStateException e) {
		} finally {
			try {
				retriever.release();
			} catch (java.io.IOException e) {
			}
		}
		if (bitmap != null)
			mMovingTrackBar.setImageBitmap(bitmap);
		// Reports whether a frame was found. When none is found, the thumb keeps its previous
		// image.
		return bitmap != null;
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GETAPICTURE: {
				int n = msg.arg1;
				Bitmap bmp = (Bitmap) msg.obj;
				if (bmp != null) {
					// arg1 is the thumbnail slot, and obj is the bitmap for it.
					SelectFrontPage.this.mImageViews[n].setImageBitmap(bmp);
				}
				break;
			}
			case MSG_GETBIGPICTURE: {
				Bitmap bigimage = (Bitmap) msg.obj;
				if (bigimage != null) {
					mMovingTrackBar.setImageBitmap(null);
					mMovingTrackBar.setImageBitmap(bigimage);
				}
				break;
			}
			default:
				break;
			}
		}
	};

	private void setTrackBarPosition() {
		if (mVideoDuration != 0) {
			// Reverses the mapping in moveTrackBar: 30000ms of a 60000ms video over a 900px span
			// gives x = 30000 * 900 / 60000 = 450. When the duration is 0 this is skipped, so
			// there is no division by zero and the layout keeps its XML position.
			int x = (int) (mSelectedTimeMs
					* (mTrackBarMaxX - mTrackBarWidth) / mVideoDuration);
			// The thumb layout is a square of mTrackBarWidth per side, offset only by its left
			// margin.
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mTrackBarWidth, mTrackBarWidth);
			layoutParams.leftMargin = x;
			mMovingTrackBarLayout.setLayoutParams(layoutParams);
		}
	}
}

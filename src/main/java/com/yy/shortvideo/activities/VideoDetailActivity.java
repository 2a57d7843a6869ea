/*
 * Shows one video's detail page. It displays a cover image, the title, the publish time and a
 * VideoView that plays the URL taken from the intent's "videoinfo" extra, along with share and
 * report buttons. onCreate binds the views and then calls init and shareAndReport. init registers
 * the player callbacks, and those callbacks and the click listeners move the overlay between
 * setLoading, setLoaded, setPlaying and setPause. The fields fistTimeLoaded, wasPlaying,
 * playAfterLoaded and resumePos carry playback state across onPrepared, onPause and onResume, and
 * they decide whether playback starts by itself.
 */
package com.yy.shortvideo.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;

import com.yy.shortvideo.R;
import com.yy.shortvideo.entity.VideoInfo;
import com.yy.shortvideo.model.BmpHolder;
import com.yy.shortvideo.model.ScreenManager;
import com.yy.shortvideo.model.ShareModel;
import com.yy.shortvideo.utils.Log;
import com.yy.shortvideo.utils.NetworkUtils;
import com.yy.shortvideo.utils.OnSingleClickListener;
import com.yy.shortvideo.view.MenuPopupWindow;
import com.yy.shortvideo.view.ShareItemView;
import com.yy.shortvideo.view.SharePopupWindow;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Receives the channel chosen in the share popup through onShareItemClicked.
 */
public class VideoDetailActivity extends BaseActivity implements ShareItemView.ShareItemCallback {

	private static final String TAG = "VideoDetailActivity";
	private ImageButton mBackBtn;
	private ImageButton mShareBtn;
	private ImageButton mReportBtn;
	private ImageButton btnPlay;
	private VideoView mVideoView;
	private TextView mTitle;
	private TextView mTime;
	private ImageView mFrontImg;
	private View mLoadingBar;
	private RelativeLayout mVideoImageLayout;
	private VideoInfo mVideoInfo = null;
	MenuPopupWindow popMenu;

	/**
	 * Playback position in milliseconds, saved in onPause and sought to in onResume; it starts at
	 * 0, so the first resume seeks to the beginning.
	 */
	private int resumePos=0;
	/**
	 * Whether the video was playing at the last onPause; it drives the restart in onResume and,
	 * after the first prepare, the autoPlay choice in onPrepared.
	 */
	private boolean wasPlaying;
	/**
	 * Stays true until the first onPrepared finishes; only on that first prepare does Wi-Fi
	 * availability decide auto-play and the no-Wi-Fi toast appear.
	 */
	private boolean fistTimeLoaded = true;
	/**
	 * Set when a prepare did not start playback, so the next startPlay shows the loading overlay
	 * once and clears the flag; the onInfo callbacks then switch to the playing view.
	 */
	private boolean playAfterLoaded = false;
	
	/**
	 * Created during field initialisation on the main thread, so the delayed check posted in
	 * onPrepared runs on the UI thread.
	 */
	Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_details);
		mBackBtn = (ImageButton) findViewById(R.id.btn_back);
		mVideoView = (VideoView) findViewById(R.id.vv_video_detail);
		mTitle = (TextView) findViewById(R.id.tv_title);
		mTime = (TextView) findViewById(R.id.tv_time);
		mFrontImg = (ImageView) findViewById(R.id.img_cover_default);
		mVideoImageLayout = (RelativeLayout) findViewById(R.id.rl_video_view);
		mShareBtn = (ImageButton) findViewById(R.id.img_share);
		mReportBtn = (ImageButton) findViewById(R.id.img_jubao);
		btnPlay = (ImageButton) findViewById(R.id.btnVideoDetailPlay);
		mLoadingBar = findViewById(R.id.layout_loading);

		// init dereferences this without a null check, so the extra must be present.
		mVideoInfo = getIntent().getParcelableExtra("videoinfo");

		init();
		shareAndReport();
	}

	/**
	 * Only the back button is handled; any other view given this listener does nothing.
	 */
	OnSingleClickListener clickListener = new OnSingleClickListener() {

		@Override
		public void onClicked(View v) {
			if (v.getId() == R.id.btn_back) {
				finish();
			}
		}
	};

	OnSingleClickListener btnPlayClickListener = new OnSingleClickListener() {
		
		@Override
		public void onClicked(View v) {
			// start playing when not already playing
			if (!mVideoView.isPlaying()) {
				startPlay();
			}
			
		}
	};
	
	/**
	 * Tapping the video area only pauses; tapping a paused video does nothing, so resuming goes
	 * through the play button.
	 */
	OnSingleClickListener vvClickListener = new OnSingleClickListener() {
		
		@Override
		public void onClicked(View v) {
			// clicked when playing
			if (mVideoView.isPlaying()) {
				mVideoView.pause();
				setPause();
			}
			
		}
	};

	@SuppressWarnings("deprecation")
    private void init() {
		// set default video thumb
		Bitmap bmp = BmpHolder.INSTANCE.getData();
		if (bmp != null) {
			mFrontImg.setImageBitmap(bmp);
		} else {
			mFrontImg.setImageResource(R.drawable.video_default_bg);
		}
		
		ShareModel.getInstance().initOnlyOnce(this);

		String title = mVideoInfo.getUserUploadTitle();
		// Titles are cut to their first 20 characters, so a 25-character title shows characters 0
		// to 19.
		if (title != null && title.length() > 20) {
			title = title.substring(0, 20);
		}
		mTitle.setText(title);

		String publishTime = mVideoInfo.getPublishTime();
		// Only an empty, non-null publish time is replaced with the current time; null or
		// non-empty values are shown unchanged.
		if (publishTime != null && publishTime.equals("")) {
			// "HH" is the 24-hour clock, so 14:05 is shown as 14:05.
			SimpleDateFormat sDateFormat = new SimpleDateFormat("MM-dd HH:mm");
			publishTime = sDateFormat.format(new Date());
		}
		mTime.setText(publishTime);

		mBackBtn.setOnClickListener(clickListener);

		// init VideoView
		Uri uri = Uri.parse(mVideoInfo.getVideoUrl());
		mVideoView.setVideoURI(uri);
		mVideoView.requestFocus();

		// set proper size of media play window, width same with screen
		ScreenManager screenManager = ScreenManager.getInstance();
		int width = screenManager.getWidthPixels();
		int height = screenManager.getHeightWithRatio();
		RelativeLayout.LayoutParams mediaParams = new RelativeLayout.LayoutParams(
				width, height);
		mFrontImg.setLayoutParams(mediaParams);
		
		mVideoImageLayout.setOnClickListener(vvClickListener);
		btnPlay.setOnClickListener(btnPlayClickListener);

		mVideoView.setVisibility(View.VISIBLE);
		// The loading overlay stays up from here until onPrepared picks the next state.
		setLoading();
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
            public void onPrepared(MediaPlayer mp) {
				// Buffering start shows the bar; buffering end and rendering start switch to the
				// playing view only if the player is actually playing. Returning true marks the
				// event as handled.
				mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {

					@Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
						if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
							// show loading bar while buffering
							mLoadingBar.setVisibility(View.VISIBLE);
						} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END){
							if (mp.isPlaying()) {
								setPlaying();
							}
						} else if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START){
							if (mp.isPlaying()) {
								setPlaying();
							}
						}
						return true;
					}
				});

				boolean wifaAvailable = NetworkUtils.isWifiAvailable(getBaseContext());
				// On the first prepare with Wi-Fi, autoPlay is true; without Wi-Fi it is false and
				// the toast appears. Later prepares reuse wasPlaying.
				boolean autoPlay = fistTimeLoaded ? wifaAvailable : wasPlaying;
				playAfterLoaded = !autoPlay; // for set loading view before playing
				if (autoPlay) {
					setLoading();
					mVideoView.start();
					// switch to the playing view once playback has started
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (mVideoView.isPlaying()) {
								setPlaying();
							}
						}
					}, 500);
					
				} else {
					setLoaded();
					if (fistTimeLoaded) {
						Toast.makeText(VideoDetailActivity.this, getString(R.string.sv_videodetail_nowifi_tips),
								Toast.LENGTH_SHORT).show();
					}
				}
				// Cleared after every branch, so the Wi-Fi rule and the toast apply to the first
				// prepare only.
				fistTimeLoaded = false;
			}
		});

		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
            public void onCompletion(MediaPlayer mp) {
				// Rewinds to 0 and shows the cover with the play button, so the next tap plays
				// from the start.
				mVideoView.seekTo(0);
				setLoaded();
			}
		});
		
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				setLoaded();
				Toast.makeText(VideoDetailActivity.this, getString(R.string.sv_videodetail_cant_playvideo),
						Toast.LENGTH_SHORT).show();
				return true;
			}
		});

		popMenu = new MenuPopupWindow(this);
		popMenu.setOkButtonText(getResources().getText(R.string.sv_pop_report).toString());
	}
	
	/**
	 * Hides every overlay, leaving the video surface visible.
	 */
	private void setPlaying() {
		mLoadingBar.setVisibility(View.INVISIBLE);
		mFrontImg.setVisibility(View.INVISIBLE);
		mTime.setVisibility(View.INVISIBLE);
		btnPlay.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Brings the cover and the loading bar in front of the video and hides the play button and the
	 * time.
	 */
	private void setLoading() {
		mFrontImg.setVisibility(View.VISIBLE);
		mFrontImg.bringToFront();
		mLoadingBar.setVisibility(View.VISIBLE);
		mLoadingBar.bringToFront();
		btnPlay.setVisibility(View.INVISIBLE);
		mTime.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Idle state: cover, play button and time are in front, and the bar is removed from layout.
	 */
	private void setLoaded() {
		mFrontImg.setVisibility(View.VISIBLE);
		mFrontImg.bringToFront();
		mLoadingBar.setVisibility(View.GONE);
		btnPlay.setVisibility(View.VISIBLE);
		btnPlay.bringToFront();
		mTime.setVisibility(View.VISIBLE);
		mTime.bringToFront();
	}
	
	/**
	 * Shows only the time and the play button; the cover stays hidden, so the paused frame remains
	 * visible.
	 */
	private void setPause() {
		mTime.setVisibility(View.VISIBLE);
		btnPlay.setVisibility(View.VISIBLE);
	}
	
	/**
	 * After a prepare that did not auto-play, the first start shows the loading view; later starts
	 * go straight to the playing view.
	 */
	private void startPlay() {
		mVideoView.start();
		if (playAfterLoaded) {
			playAfterLoaded = false;
			setLoading();
		} else {
			setPlaying();
		}
		
	}

	private void shareAndReport() {

		mShareBtn.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onClicked(View v) {
				// Share
				SharePopupWindow menuWindow = new SharePopupWindow(VideoDetailActivity.this, VideoDetailActivity.this);
				// Dims the activity window to half opacity while the share popup is shown.
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 0.5f;
				getWindow().setAttributes(lp);

				// show popup at bottom center of view
				menuWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});

		mReportBtn.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void onClicked(View v) {
				// Report
				if (popMenu != null) {
					// The OK button's listener is set again on every report tap, replacing the
					// previous one. It dismisses the popup and toasts, using the no-network
					// message when offline.
					Button okButton = popMenu.getOkButton();
					if (okButton != null) {
						okButton.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								popMenu.dismiss();
								String toastStr = getString(R.string.sv_jubao_response);
								if (!NetworkUtils.isNetworkAvailable(getBaseContext())) {
									toastStr = getString(R.string.sv_jubao_response_no_network);
								}
								Toast.makeText(VideoDetailActivity.this, toastStr, Toast.LENGTH_SHORT).show();
							}
						});
					}
				}

				popMenu.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			}
		});

	}

	/**
	 * WEIXIN and FRIEND choices end here, which only logs.
	 */
	protected void shareVideo(ShareModel.ShareType shareType) {
		Log.i(TAG, "Unsupported sharing channel now.");
	}

	@Override
	public void onDestroy() {
		// Releases the cover bitmap held by BmpHolder before the activity is destroyed.
		BmpHolder.INSTANCE.release();
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (mVideoView != null) {
			// Seeks to the saved position (0 on first resume) and restarts only if the video was
			// playing when paused.
			mVideoView.seekTo(resumePos);
			if (wasPlaying)
				startPlay();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The state is captured before pausing, because isPlaying would be false after pause.
		wasPlaying = mVideoView.isPlaying();			
		resumePos = mVideoView.getCurrentPosition();
		if (wasPlaying)
			mVideoView.pause();
	}

	@Override
	public void onShareItemClicked(ShareModel.ShareType shareType) {
		if (shareType == ShareModel.ShareType.WEIXIN) {
			shareVideo(ShareModel.ShareType.WEIXIN);
		} else if (shareType == ShareModel.ShareType.FRIEND) {
			shareVideo(ShareModel.ShareType.FRIEND);
		} else if (shareType == ShareModel.ShareType.SINA) {
			// Shares the bitmap currently shown in the cover view along with the video info.
			Bitmap bitmap  =((BitmapDrawable)mFrontImg.getDrawable()).getBitmap();
			ShareModel.getInstance().shareToWeiBo(this, mVideoInfo, bitmap);
		} else if (shareType == ShareModel.ShareType.QQ) {
			ShareModel.getInstance().share(QQ.NAME, mVideoInfo);
		} else if (shareType == ShareModel.ShareType.QZONE) {
			ShareModel.getInstance().share(QZone.NAME, mVideoInfo);
		} else { // copy video url
			ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clip.setPrimaryClip(ClipData.newPlainText(mVideoInfo.getTag(), mVideoInfo.getVideoUrl()));
			Toast.makeText(VideoDetailActivity.this, getString(R.string.sv_videodetail_copy_url),
					Toast.LENGTH_SHORT).show();
		}
	}

}

/*
 * An Android screen that plays a recorded video on a SurfaceView and lets the user lay animated
 * stickers over it, either one at a time from a sticker picker or as a whole set from a style
 * template, then renders the video again with those stickers burned in. The MediaPlayer is built
 * when the surface appears. Once it is prepared, a background thread polls its position every 200
 * ms while playing and posts it to mHandler, which shows only the stickers whose time range covers
 * that position. Finish turns every sticker view held by StickerManager into a watermark
 * description for WatermarkFilterMangaer and runs VideoProcessor. Its frame callback draws those
 * watermarks on each decoded frame, and its result callback opens the preview. isPlaying and
 * mThreadExit are volatile because the polling thread reads them while the UI thread writes them.
 */
package com.yy.shortvideo.activities;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import com.yy.shortvideo.R;
import com.yy.shortvideo.callback.ProgressDialogCancelCallback;
import com.yy.shortvideo.callback.VideoDecodeFrameCallback;
import com.yy.shortvideo.callback.VideoProcessCallback;
import com.yy.shortvideo.entity.Sticker;
import com.yy.shortvideo.entity.VideoTemplate;
import com.yy.shortvideo.entity.VideoTemplateCategory;
import com.yy.shortvideo.filters.watermark.WatermarkFilterMangaer;
import com.yy.shortvideo.filters.watermark.WatermarkInfo;
import com.yy.shortvideo.mediacodec.VideoProcessor;
import com.yy.shortvideo.mediacodec.opengl.OutputSurface;
import com.yy.shortvideo.model.ResourceManager;
import com.yy.shortvideo.model.ScreenManager;
import com.yy.shortvideo.model.StickerManager;
import com.yy.shortvideo.utils.Log;
import com.yy.shortvideo.utils.OnSingleClickListener;
import com.yy.shortvideo.utils.ProgressDialogUtil;
import com.yy.shortvideo.utils.VideoAudioUtil;
import com.yy.shortvideo.view.StickerView;
import com.yy.shortvideo.view.TemplateView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotographStyleEdit extends BaseActivity {
	
	
	/**
	 * Tags the position messages the polling thread sends to mHandler; handleMessage ignores any
	 * other what value.
	 */
	private static final int MSG_UPDATE_SEEKBAR_POSITION = 1;
	
	private MediaPlayer mediaPlayer;
	
	private FrameLayout playOutLayout;
	private FrameLayout playLayout;
	private SurfaceView videoSurfaceview;
	
	/**
	 * Written by togglePlay, pause, stop and the completion listener on the UI thread, and by the
	 * polling thread at the end of the video; the polling loop only posts positions while it is
	 * true.
	 */
	private volatile boolean isPlaying;
	private ImageView buttonClose; 
	private ImageView buttonFinish;
	
	private ImageView buttonMusic;
	private ImageView buttonSticker;
	
	private ImageView buttonPlay;
	
	private int seekBarPlayPos;
	
	private ImageView currentpositionImage;
	private int mCameraPreviewHeight;

	/**
	 * -1 means no template has been applied yet; changeStickerTemplate increments before use, so
	 * the first pick lands on 0.
	 */
	private int currentTemplateIndex = -1;
	/**
	 * Index into both the style category list and templateCovers; -1 means no category is picked,
	 * so there is no previous cover to hide.
	 */
	private int currentTemplateTypeIndex = -1;

	/**
	 * Filled in category order by initTemplateButtons, so entry i is the selection cover of
	 * category i.
	 */
	private List<ImageView> templateCovers = new ArrayList<>();
	
	OnSingleClickListener closeButtonHandler = new OnSingleClickListener() {
		@Override
		public void onClicked(View v) {
			PhotographStyleEdit.this.finish();
		};
	};
	
	OnSingleClickListener finishButtonHandler = new OnSingleClickListener() {
		@Override
		public void onClicked(View v) {
			// Pausing clears isPlaying, so the polling thread stops posting positions while the
			// video is processed.
			pause();
			// The stickers become watermarks drawn over their own time ranges, built from the
			// sticker views as PhotographActivity builds them for a recording.
			WatermarkFilterMangaer.getInstance().clearAllEffect();
			for (StickerView stickerView : StickerManager.getInstance().getAllStickerViews()) {
				WatermarkInfo.WatermarkPngsStickerInfo info = new WatermarkInfo.WatermarkPngsStickerInfo();
				info.mBeginTimeMs = stickerView.getStartTimeMs();
				info.mEndTimeMs = stickerView.getEndTimeMs();
				info.mZoomScaleX = stickerView.getActualVideoScaleRatioX();
				info.mZoomScaleY = stickerView.getActualVideoScaleRatioY();
				// The watermark angle is the negated view rotation, e.g. a view rotated 30 degrees
				// becomes -30.
				info.mRotateAngle = -stickerView.getRotation();
				info.mPngFrameInterval = stickerView.getFrameDurationMs();
				info.mPngWatermarkArray = stickerView.getPngPathList();
				ArrayList<Point> videoPoints = stickerView.getMovingVideoPathPoints();
				// A sticker with a recorded move path follows those video-space points; otherwise
				// it stays fixed at its video-space centre.
				if (videoPoints.size() > 0) {
					info.mWatermarkMovePath = videoPoints;
				} else {
					info.mInitPosition = new Point(stickerView.getVideoCenterX(), stickerView.getVideoCenterY());
				}
				WatermarkFilterMangaer.getInstance().addWatermarkInfo(info);
			}
			ProgressDialogUtil.getInstance().showProgressDialog(PhotographStyleEdit.this, mHandler,
					getString(R.string.sv_photography_processing), new ProgressDialogCancelCallback() {
						@Override
						public void onCancel() {
							VideoProcessor.getInstance().terminate();
						}
					});
			// Renders into VideoAudioUtil.MUX_FILE at 480 by 480; the two callbacks below draw the
			// stickers and handle the result.
			VideoProcessor.getInstance().process(videoUrl, VideoAudioUtil.MUX_FILE, 480, 480,
					watermarkFrameCallback, processCallback);
		};
	};

	private VideoDecodeFrameCallback watermarkFrameCallback = new VideoDecodeFrameCallback() {
		@Override
		public void preFrameDecoded(OutputSurface outputSurface) {
		}

		@Override
		public void onFrameDecoded(OutputSurface outputSurface) {
			// Runs for each decoded frame: the filters are set up against that surface's
			// projection and size, then drawn for its time, so a frame at 2,500,000 us shows
			// stickers whose range covers 2500 ms.
			WatermarkFilterMangaer.getInstance().buildOnce(outputSurface.getProjectionMatrix(),
					outputSurface.getWidth(), outputSurface.getHeight());
			// Sticker times are in ms of playback, the frame time is in us.
			WatermarkFilterMangaer.getInstance().drawWatermarkFrameFilters(
					outputSurface.getPresentationTimeUs() / 1000);
		}

		@Override
		public void onDecodeFinished() {
			// Frees the watermark filters once decoding ends.
			WatermarkFilterMangaer.getInstance().release();
		}
	};

	private VideoProcessCallback processCallback = new VideoProcessCallback() {
		@Override
		public void onVideoProcessFinished(final boolean success, final Object obj) {
			// The dialog is closed on the calling thread, and only starting the next activity is
			// moved to the UI thread; on failure nothing else happens and the user stays on this
			// screen.
			ProgressDialogUtil.getInstance().closeProgressDialog();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (success) {
						Intent intent = new Intent(PhotographStyleEdit.this, VideoPreviewActivity.class);
						// On success obj is the output file path, read by the preview as
						// "VideoUrl".
						intent.putExtra("VideoUrl", (String) obj);
						startActivity(intent);
					}
				}
			});
		}
	};
	
	private OnSingleClickListener musicClickListener = new OnSingleClickListener() {
		
		@Override
		public void onClicked(View v) {
			Intent intent = new Intent(PhotographStyleEdit.this, SelectMusicActivity.class);
			// Request code 2 marks the music picker; onActivityResult returns early when it is
			// cancelled.
			startActivityForResult(intent, 2);
		}
	};

	private OnSingleClickListener playClickListener = new OnSingleClickListener() {
		@Override
		public void onClicked(View v) {
			togglePlay();
		}
	};

	private OnSingleClickListener stickerClickListener = new OnSingleClickListener() {
		
		@Override
		public void onClicked(View v) {
			Intent intent = new Intent(PhotographStyleEdit.this, SelectStickerActivity.class);
			// Request code 3 marks the sticker picker; its result is handled in onActivityResult.
			startActivityForResult(intent, 3);
		}
	};

	private OnSeekBarChangeListener seekBarChangeListener = new OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Seeks only when the user lets go of the thumb, treating progress as milliseconds.
			int progress = seekBar.getProgress();
			if (mediaPlayer != null) {
				mediaPlayer.seekTo(progress);
			}
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}
	};
	
	

	/**
	 * Playback position saved in surfaceDestroyed and restored in surfaceCreated; 0 means start
	 * from the beginning.
	 */
	private int currentPosition = 0;
	private static final String TAG = "PhotographStyleEdit";
	private String videoUrl;


	private SurfaceHolderCallback surfaceHolderCallback = new SurfaceHolderCallback();
	
	private int mScreenWidth;
	/**
	 * Set true in onDestroy to end the polling loop, and reset to false before each new polling
	 * thread starts.
	 */
	private volatile boolean mThreadExit = false;

	


	private Thread mProgressThread;
	
	

	
	/**
	 * 进度条的高度
	 */
	private static final int SEEKBAR_HEIGHT = 100;
	/**
	 * 进度条的最小值
	 */
	private int rangeSeekBarMin;
	/**
	 * 进度条的最大值
	 */
	private int rangeSeekBarMax;
	/**
	 * 视频总长度
	 */
	private int videoDuration = -1;
	/**
	 * 上次播放的位置
	 */
	private int lastPlayPosition;
	
	/**
	 * 设置当前播放位置标示
	 */
	private void setCurrentpositionImage() {
		// The marker is rebuilt as a 6 px wide, SEEKBAR_HEIGHT tall view aligned left, replacing
		// any earlier layout params.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(6,SEEKBAR_HEIGHT);
		lp.gravity = Gravity.LEFT;
		currentpositionImage.setLayoutParams(lp);
	}


	/**
	 * Also handed to the progress dialog utility; it is built with the activity, so handleMessage
	 * runs on the UI thread and may touch views.
	 */
	private Handler mHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	        if (msg.what == MSG_UPDATE_SEEKBAR_POSITION) {
	            Bundle bundle = msg.getData();
	            int progress = bundle.getInt("progress");
	            // A position equal to the last one handled is dropped, so sticker layout is
	            // recomputed only when playback has moved.
	            if (lastPlayPosition != progress) {
	            	showSticker(progress);
	    			lastPlayPosition = progress;
	    			setCurrentpositionImage();
		        }
	        }
	    }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photograph_style_edit);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mScreenWidth = ScreenManager.getInstance().getWidthPixels();
		videoUrl = getIntent().getStringExtra("VideoUrl");
		initComponent();
		
		
		// The preview area is square, one screen width on each side, matching the sticker bounds
		// built in addSticker.
		mCameraPreviewHeight =  mScreenWidth;
		
		initListener();
	}
	
	private void initComponent() {
		playOutLayout = (FrameLayout) findViewById(R.id.play_out_layout);
		playLayout = (FrameLayout) findViewById(R.id.play_layout);
		videoSurfaceview = (SurfaceView)findViewById(R.id.video_surfaceview);
		videoSurfaceview.setOnClickListener(playClickListener);
		// The video is loaded only once this surface exists, through SurfaceHolderCallback.
		videoSurfaceview.getHolder().addCallback(surfaceHolderCallback);
		
		buttonClose = (ImageView) findViewById(R.id.button_close);
		buttonFinish = (ImageView) findViewById(R.id.button_finish);
		buttonMusic = (ImageView) findViewById(R.id.button_music);
		buttonSticker = (ImageView) findViewById(R.id.button_sticker);
		currentpositionImage = (ImageView) findViewById(R.id.currentposition);
		
		
		initTemplateButtons();
	}
	
	/**
	 * Builds one TemplateView per style category; a tap hides the previous cover, shows this one
	 * and applies the next template of that category.
	 */
	private void initTemplateButtons() {
		List<VideoTemplateCategory> videoTemplates = ResourceManager.getInstance().getStyleTemplateList();
		TemplateView templateView;
		LinearLayout itemsLayout = (LinearLayout) findViewById(R.id.ll_select_sticker);
		for (int i = 0; i < videoTemplates.size(); i++) {
			templateView = new TemplateView(this, null, videoTemplates.get(i));
			templateView.setTemplateId(i);
			
			final ImageView templateCover = templateView.getCover();
			templateCovers.add(templateCover);
			
			templateView.getTemplateImage().setOnClickListener(new OnSingleClickListener() {
				@Override
				public void onClicked(View v) {
					if (currentTemplateTypeIndex != -1) {
						ImageView cover = templateCovers.get(currentTemplateTypeIndex);
						cover.setVisibility(View.GONE);
					}
					
					templateCover.setVisibility(View.VISIBLE);
					// The category index comes from the tapped view's id, which must equal the
					// position passed to setTemplateId for the templateCovers and category lookups
					// to agree.
					currentTemplateTypeIndex = v.getId();
					changeStickerTemplate();
				}
			});
			
			itemsLayout.addView(templateView);
		}
	}

	private void initTemplateButtons1() {
	}
	
	private void initListener() {
		buttonMusic.setOnClickListener(musicClickListener);
		buttonSticker.setOnClickListener(stickerClickListener);
		
		buttonClose.setOnClickListener(closeButtonHandler);
		buttonFinish.setOnClickListener(finishButtonHandler);
		
		// A tap on the play area outside any sticker deselects all stickers and shows the position
		// marker.
		playLayout.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void onClicked(View v) {
				StickerManager.getInstance().deselectedAllStickerViews();
				currentpositionImage.setVisibility(View.VISIBLE);
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Passes null because the close handler never reads its view.
		closeButtonHandler.onClicked(null);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// && binds tighter than ||, so this returns when there is no data at all or when the music
		// picker was cancelled.
		if (data == null || resultCode == RESULT_CANCELED && requestCode == 2) {
			return;
		}
		
		// A sticker pick is acted on when it comes back as RESULT_CANCELED; a missing id falls
		// back to -1 before the lookup.
		if (resultCode == RESULT_CANCELED && requestCode == 3) {
			Integer stickerId = data.getIntExtra("stickerId", -1);
			Sticker sticker = ResourceManager.getInstance().getSticker(stickerId);
			addSticker(sticker);
		}
	}

	/**
	 * Each call moves to the next template of the chosen category and wraps, so with three
	 * templates repeated taps give 0, 1, 2, 0. The index is shared across categories, so a switch
	 * continues from the current count and resets to 0 if that is out of range.
	 */
	private void changeStickerTemplate() {
		VideoTemplateCategory videoTemplateCategory = 
				ResourceManager.getInstance().getStyleTemplateList().get(currentTemplateTypeIndex);
		if (videoTemplateCategory == null || videoTemplateCategory.getTemplateList() == null) {
			return;
		}
		
		currentTemplateIndex++;
		if (currentTemplateIndex < 0 || currentTemplateIndex >= videoTemplateCategory.getTemplateList().size()) {
			currentTemplateIndex  = 0;
		}
		
		
		VideoTemplate currentVideoTemplate = videoTemplateCategory.getTemplateList().get(currentTemplateIndex);
		
		if (currentVideoTemplate == null) {
			return;
		}
		
		//1.清理手上hold 住的的stickerView,从外层布局上移除
		List<StickerView> stickerViews = StickerManager.getInstance().getAllStickerViews();
		for (StickerView stickerView : stickerViews) {
			playOutLayout.removeView(stickerView);
		}
		
		//2.释放资源
		StickerManager.getInstance().release();
		
		//3.遍历当前模版，对手持的各种stickerView资源进行实例化工作
		for (Sticker sticker : currentVideoTemplate.getStickers()) {
			if (sticker != null) {
				addSticker(sticker);
			}
		}
	}
	
	/**
	 * Builds a sticker view bounded by a square the width of the screen, wires its touch and close
	 * handlers, pauses playback and registers it with StickerManager.
	 */
	private void addSticker(Sticker sticker) {
		
		final StickerView stickerView = new StickerView(this, sticker, new Rect(0, 0, mScreenWidth, mScreenWidth));
		ImageView buttonGifClose = stickerView.getCloseButton();
		ImageView gifImageView = stickerView.getmGifImageView();
		 
		
		gifImageView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				pause();
				bringToFront();
				// The gif view's tag is the sticker's key in StickerManager; if no view is found,
				// the touch is consumed and ignored.
				StickerView stickerView = StickerManager.getInstance().getStickerView((Integer) v.getTag());
				if (stickerView == null) {
					return true;
				} else {
					StickerManager.getInstance().setCurrentStickerView(stickerView);
					return stickerView.onTouchEvent(v, event);
				}
			}
		});
		
		buttonGifClose.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onClicked(View v) {
				// The close button carries the same key, used to remove the view from both the
				// layout and the manager.
				int tag = (Integer) v.getTag();
				playOutLayout.removeView(StickerManager.getInstance().getStickerView(tag));
				StickerManager.getInstance().removeStickerView(tag);
			}
		});
		
		//在添加stickerView时暂停视频播放
		pause();
		
		//添加显示
		playOutLayout.addView(stickerView);
		//贴纸默认显示到视频结束
		stickerView.setEndTimeMs(videoDuration);
		
		//将实例化的贴纸交给StickerManager管理
		StickerManager.getInstance().addStickerView(stickerView);
		// addView puts the new sticker above earlier children, so the close and finish buttons are
		// raised again to stay on top.
		bringToFront();
	}
	
	private void bringToFront() {
		findViewById(R.id.button_close).bringToFront();
		findViewById(R.id.button_finish).bringToFront();
	}
	
	/**
	 * Saves the position when the surface goes away and reloads the video when it returns, because
	 * the player draws into this surface.
	 */
	private class SurfaceHolderCallback implements Callback {

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.i(TAG, "SurfaceHolder 被销毁");
			if (mediaPlayer != null) {
				currentPosition = mediaPlayer.getCurrentPosition();
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			Log.i(TAG, "SurfaceHolder 被创建");
			loadVideo(videoUrl);
			if (currentPosition > 0) {
				// Restores the saved position, e.g. leaving at 4200 ms resumes at 4200 ms.
				mediaPlayer.seekTo(currentPosition);
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			Log.i(TAG, "SurfaceHolder 大小被改变");
			
			if (mediaPlayer != null) {
			}
		}
		
	}
	
	private boolean executorInit = false;
	
	/**
	 * A missing file only shows a toast and leaves the player as it is; otherwise the existing
	 * player is reset and reused rather than recreated.
	 */
	private void loadVideo(String filepath) {
		File videoFile = new File(filepath); 
		if (!videoFile.exists()) {
			Toast.makeText(this, "视频文件路径错误", Toast.LENGTH_SHORT).show();
			return;
		} else {
			try {
				if (mediaPlayer == null) {
					mediaPlayer = new MediaPlayer();
				}
				mediaPlayer.reset();
				
				//视频流类型
				mediaPlayer.setAudioStreamType (AudioManager.STREAM_MUSIC);
				mediaPlayer.setDataSource(videoFile.getAbsolutePath());
				mediaPlayer.setDisplay(videoSurfaceview.getHolder());
				Log.i(TAG, "开始装载");
				mediaPlayer.prepare();
				mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
					
					@Override
					public void onPrepared(MediaPlayer mp) {
						Log.i(TAG, "装载完成");
						videoDuration = mediaPlayer.getDuration();
						mediaPlayer.seekTo(0);
						if (currentpositionImage == null) {
							currentpositionImage = (ImageView)findViewById(R.id.currentposition);
						}
						
						
						isPlaying = false;
						mThreadExit = false;
						// While playing, the loop posts the player position every 200 ms; when
						// paused or with no player it only sleeps.
						mProgressThread = new Thread(new Runnable() {
							@Override
							public void run() {
								while (!mThreadExit) {
									
									if (mediaPlayer == null || !isPlaying) {
										//空转
									} else {
										
										int currentPosition = mediaPlayer.getCurrentPosition();
										// At the end position the loop idles until the next play,
										// so a replay updates the stickers again.
										if (currentPosition == mediaPlayer.getDuration()) {
											//时间到达，结束掉
											isPlaying = false;
											continue;
										} 
										// The position in ms goes under the "progress" key that
										// handleMessage reads.
										Message msg = new Message();
										msg.what = MSG_UPDATE_SEEKBAR_POSITION;
										Bundle bundle = new Bundle();
										bundle.putInt("progress", currentPosition);
										msg.setData(bundle);
										mHandler.sendMessage(msg);
									}
									try {
										Thread.sleep(200);
									} catch (InterruptedException ignored) {
									} 
								}
							};
						});
						
						mProgressThread.start();
					}
				});
				mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {
						// Rewinds to 0 and pauses with isPlaying cleared, so the next tap plays
						// from the start.
						mediaPlayer.seekTo(0);
						mediaPlayer.pause();
						isPlaying = false;
					}
				});
				
				mediaPlayer.setOnErrorListener(new OnErrorListener() {
					
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						// Reloads the same video; returning false makes MediaPlayer also call the
						// completion listener.
						loadVideo(videoUrl);
						return false;
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				// An unprepared player is dropped, so a tap never starts it.
				stop();
			}
		}
	}
	
	/**
	 * 设置可见的StickerView
	 */
	private void showSticker(int currentPosition) {
		// A sticker is shown when its inclusive range covers the position. Its top-left is set so
		// its centre sits at getCenterX/Y, e.g. centre 300, width 100 and scale 1.5 give x = 300 -
		// 75 = 225; all others are hidden.
		List<StickerView> stickerViews = StickerManager.getInstance().getAllStickerViews();
		for (StickerView stickerView : stickerViews) {
			if (currentPosition >= stickerView.getStartTimeMs() && currentPosition <= stickerView.getEndTimeMs()) {
				float newx = (float)(stickerView.getCenterX() - stickerView.getStickerWidth() * stickerView.getScaleRatio() / 2.0);
				float newy = (float)(stickerView.getCenterY() - stickerView.getStickerHeight() * stickerView.getScaleRatio() / 2.0);
				stickerView.setX(newx);
				stickerView.setY(newy);
				stickerView.setVisibility(View.VISIBLE);
			} else {
				stickerView.setVisibility(View.GONE);
			}
			
		}
	}
	
	protected void play(int msec) {
		// Starts first, then seeks to msec.
		mediaPlayer.start();
		mediaPlayer.seekTo(msec);
	}

	protected void togglePlay() {
		
		// Any sticker selection is cleared before play starts or stops.
		StickerManager.getInstance().deselectedAllStickerViews();
		
		if (!isPlaying && mediaPlayer != null) {

			mediaPlayer.start();
			isPlaying = true;
			currentpositionImage.setVisibility(View.VISIBLE);
		} else {
			// Pauses only when the player itself reports that it is playing.
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				pause();
			}
		}
	}
	
	private void pause() {
		// Does nothing when already paused or when there is no player.
		if (isPlaying && mediaPlayer != null) {
			mediaPlayer.pause();
			isPlaying = false;
		}
	}
	
	protected void stop() {
		if (mediaPlayer != null) {
			// Errors from stop or release are ignored; the player is always dropped afterwards, so
			// later calls see null and skip it.
			try {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				mediaPlayer.release();
			} catch (Exception e) {
			}
			mediaPlayer = null;
			isPlaying = false;
		} 
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		StickerManager.getInstance().release();
		// The flag is checked after each 200 ms sleep, so the join waits for the loop to notice it
		// before the player is released.
		if (mProgressThread != null) {
			mThreadExit = true;
			try {
				mProgressThread.join();
			} catch (Exception ignored) {
			}
			mProgressThread = null;
		}
		stop();
		
		super.onDestroy();
	}

	
}

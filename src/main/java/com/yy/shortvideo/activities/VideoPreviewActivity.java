/*
 * Plays back the recorded video named by the "VideoUrl" extra in a square SurfaceView, and lets
 * the user play or pause it, type a title of at most 20 characters, pick a cover time through
 * SelectFrontPage and toggle three share targets. Publishing shows a progress dialog and starts a
 * worker thread. That thread copies the file into the publish folder, media-scans the copy, stores
 * a VideoInfo and posts MSG_SUCCESS or MSG_FAIL to mHandler. On the main thread, mHandler then
 * either opens MainActivity or deletes the copy and shows a toast. A new MediaPlayer is built each
 * time the surface is created, and it resumes at the position that onPause saved in
 * mVedioPauseTimeMs.
 */
package com.yy.shortvideo.activities;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.yy.shortvideo.R;
import com.yy.shortvideo.ShortVideoApplication;
import com.yy.shortvideo.callback.ProgressDialogCancelCallback;
import com.yy.shortvideo.entity.VideoInfo;
import com.yy.shortvideo.model.ApplicationManager;
import com.yy.shortvideo.model.ScreenManager;
import com.yy.shortvideo.model.ShareModel;
import com.yy.shortvideo.model.ShareModel.ShareType;
import com.yy.shortvideo.utils.FilePathUtil;
import com.yy.shortvideo.utils.Log;
import com.yy.shortvideo.utils.MediaStoreUtil;
import com.yy.shortvideo.utils.OnSingleClickListener;
import com.yy.shortvideo.utils.VideoAudioUtil;
import com.yy.shortvideo.view.BorderlessProgressDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.UUID;

public class VideoPreviewActivity extends BaseActivity {
	protected static final String TAG = "VideoPreviewActivity";
	
	/**
	 * afterTextChanged cuts the title back to this length, and the counter shows this value minus
	 * the current length.
	 */
	protected static final int TITLE_MAX_WORD = 20;
	
	protected RelativeLayout mSurfaceViewLayout;
	protected SurfaceView mSurfaceView = null;	
	protected Button btnPlay;
	protected Button btnChooseCover;
	protected RelativeLayout layoutBottom;
	protected TextView tvWord;
	
	protected FrameLayout mEditLayout;
	protected EditText etTitle;
		
    protected MediaPlayer mPlayer;
	/**
	 * The completion listener sets this to true and surfaceCreated clears it. While it is true,
	 * onPause stores 0 rather than the player position, so the next surface starts from the
	 * beginning.
	 */
	protected boolean mVideoFinished = false;
	
	// 以ms为单位
	protected int mVedioPauseTimeMs = 0; 
	/**
	 * The cover time returned by SelectFrontPage is sent back to it as the starting selection.
	 * Publishing multiplies it by 1000, so 2500 is stored as 2500000.
	 */
	protected int mFrontPageTimeMs = 0;
	protected String mVideoUrl = null;
	protected int mVideoDurationMs = 0;
	
	/**
	 * The worker thread in publishVideo builds this, and resetVideoFile and gotoPublishActivity
	 * read it on the main thread. It stays null until the first publish.
	 */
	protected VideoInfo mVideoInfo;
	protected ShareType mShareType = ShareModel.ShareType.N0NE;

	/**
	 * shareVideo flips these flags, and the publish scan callback turns them into the share list.
	 */
	protected boolean isShareToQQ = false;
	protected boolean isShareToQzone = false;
	protected boolean isShareToSina = false;
	
	protected BorderlessProgressDialog mProgressDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_preview);
		
		mVideoUrl = this.getIntent().getStringExtra("VideoUrl");
		mVideoDurationMs = VideoAudioUtil.getVideoDuration(mVideoUrl);

		mSurfaceViewLayout = (RelativeLayout)findViewById(R.id.layout_surfaceview);
		tvWord = (TextView)findViewById(R.id.tv_word);
		btnPlay = (Button)findViewById(R.id.btn_play);
		
		btnChooseCover = (Button)findViewById(R.id.btn_choosecover);
		btnChooseCover.setOnClickListener(mSingleClickListener);
		
        final View layoutMain = findViewById(R.id.layout_main);
        ViewTreeObserver vto = layoutMain.getViewTreeObserver();
        vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {

           @Override
           public void onGlobalLayout() {
               // A shown soft keyboard shrinks the main layout but not the root view. With a root
               // of 1920 and a main layout of 1100, the difference is 820, which is above 100
               // pixels, so the bottom bar is hidden while the keyboard is up.
               int heightDiff = layoutMain.getRootView().getHeight() - layoutMain.getHeight();
               View layoutBottom = findViewById(R.id.layout_bottom);
               if (heightDiff > 100) {
                   // keyboard is probably visible
                   if (layoutBottom.getVisibility() == View.VISIBLE) {
                	   layoutBottom.setVisibility(View.GONE);
                   }
               } else {
                   // keyboard is probably invisible
                   if (layoutBottom.getVisibility() == View.GONE) {
                	   layoutBottom.setVisibility(View.VISIBLE);
                   }
               }
           }
        });
		
		findViewById(R.id.btn_back).setOnClickListener(mSingleClickListener);
		findViewById(R.id.btn_publish).setOnClickListener(mSingleClickListener);
		btnPlay.setOnClickListener(mSingleClickListener);
		findViewById(R.id.btn_qq).setOnClickListener(mSingleClickListener);
		findViewById(R.id.btn_qqzone).setOnClickListener(mSingleClickListener);
		findViewById(R.id.btn_weibo).setOnClickListener(mSingleClickListener);
		
		initTitleEdit();
		
		// initSurfaceView must run after btnPlay and btnChooseCover are found, because it brings
		// both of them in front of the new surface.
		initSurfaceView();
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only RESULT_CANCELED with data updates the cover time. Any other code leaves
        // mFrontPageTimeMs unchanged, and the request code is not checked.
        if (resultCode == RESULT_CANCELED && data != null)
        {
        	mFrontPageTimeMs = data.getIntExtra("VideoSelectMs", 0);
        }
    }
	
	protected void initSurfaceView() {
		// The null check means the surface view and its callback are built and added to the layout
		// only once per activity instance.
		if (mSurfaceView == null) {
			mSurfaceView = new SurfaceView(this);
			mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
				//当预览改变的时候回调此方法
				public void surfaceChanged(SurfaceHolder holder, int format,
						int width, int height) {
				}

				// 当SurfaceView中的绘图区域被释放时候,调用此方法
				public void surfaceDestroyed(SurfaceHolder holder) {
				}

				// 当SurfaceView中的绘图区域被创建的时候,调用这个方法
				public void surfaceCreated(SurfaceHolder holder) {
					// A new player is built each time the surface is created, for example after
					// returning from the background, and the previous one is released. It resumes
					// at the position onPause stored in mVedioPauseTimeMs.
					if (mPlayer != null) {
						mPlayer.release();
					}
					mPlayer = new MediaPlayer();
					try {
						mVideoFinished = false;
						// prepare() runs synchronously here. start() followed by pause() leaves
						// the player paused, so the first start() from playOrPause resumes at the
						// position seekTo sets.
						mPlayer.reset();
						mPlayer.setDataSource(mVideoUrl);
						mPlayer.setDisplay(holder);
						mPlayer.prepare();
						mPlayer.start();
						mPlayer.pause();
						mPlayer.seekTo(mVedioPauseTimeMs);
						mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mediaPlayer) {
								// When playback ends, the play button is shown again and the
								// player is rewound to 0, so the next tap plays from the start.
								btnPlay.setVisibility(View.VISIBLE);
								btnPlay.bringToFront();
								mVedioPauseTimeMs = 0;
								mPlayer.seekTo(mVedioPauseTimeMs);
								mVideoFinished = true;
							}
							
						});
					} catch (Exception e) {
						// A failure is only logged. playOrPause and onPause catch any exception
						// from a player in this state.
						Log.e(TAG, "Failed to open video:" + e.getMessage());
					}
				}
			});
			
			mSurfaceView.setOnClickListener(mSingleClickListener);
			
			ScreenManager screenManager = ScreenManager.getInstance();
			// The view is as wide as the screen minus 30dp, and it is square. A 1080-pixel screen
			// at 3x density gives 1080 - 90 = 990, so the view is 990 by 990.
			int width = screenManager.getWidthPixels() - screenManager.dpToPx(30);
			int height = (int)(width * 1.0f);
			RelativeLayout.LayoutParams mediaParams = new RelativeLayout.LayoutParams(
					width, height);
			mSurfaceView.setLayoutParams(mediaParams);
			// An index of -1 adds the view at the end. The two bringToFront calls that follow keep
			// the buttons drawn above the surface.
			mSurfaceViewLayout.addView(mSurfaceView, -1);
			btnPlay.bringToFront();
			btnChooseCover.bringToFront();
		}
	}
	
	/**
	 * 初始化视频标题编辑栏
	 */
	protected void initTitleEdit() {
		mEditLayout = (FrameLayout) this.findViewById(R.id.editlayout);
		etTitle = (EditText) findViewById(R.id.et_title);

		etTitle.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
	
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
	
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				try {
					// When the text reaches 20 characters or more, everything from index 20 onward
					// is deleted. Pasting text that makes the title 25 characters long removes the
					// last 5. The deletion triggers this watcher again, and that nested call sees
					// a length of 20, so delete(20, 20) removes nothing.
					if (etTitle.getText().toString().length() >= TITLE_MAX_WORD)
						s.delete(TITLE_MAX_WORD, s.length());
					
					// The counter shows the characters left: with 7 typed it shows 13, and at the
					// limit it shows 0.
					tvWord.setText(String.format(VideoPreviewActivity.this.getResources()
							.getString(R.string.sv_videopreview_remaining), TITLE_MAX_WORD - etTitle.getText().toString().length()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	protected void shareVideo(ShareType type, View view) {
		// Each call flips one flag and sets the tapped button's background to the matching
		// selected or plain image. Any other ShareType changes nothing.
		switch(type) {
		case SINA:
			isShareToSina = !isShareToSina;
			if (isShareToSina) {
				view.setBackground(getResources().getDrawable(R.drawable.sv_preview_share_sina_selected));
			} else {
				view.setBackground(getResources().getDrawable(R.drawable.sv_preview_share_sina));
			}
			break;
		case QQ:
			isShareToQQ = !isShareToQQ;
			if (isShareToQQ) {
				view.setBackground(getResources().getDrawable(R.drawable.sv_preview_share_qq_selected));
			} else {
				view.setBackground(getResources().getDrawable(R.drawable.sv_preview_share_qq));
			}
			break;
		case QZONE:
			isShareToQzone = !isShareToQzone;
			if (isShareToQzone) {
				view.setBackground(getResources().getDrawable(R.drawable.sv_preview_share_qzone_selected));
			} else {
				view.setBackground(getResources().getDrawable(R.drawable.sv_preview_share_qzone));
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 如果发表失败要删除拷贝到公共文件夹下的视频文件
	 */
	protected void resetVideoFile() {
        // Only the copy in the publish folder is ever deleted, never the source at mVideoUrl. If
        // copyFile fails, the path still equals mVideoUrl, so nothing is removed. mVideoInfo must
        // be non-null, which means publishVideo has already run.
        if (!mVideoInfo.getVideoLocalPath().equals(mVideoUrl))
        {
        	File file = new File(mVideoInfo.getVideoLocalPath());
        	if (file.exists())
        	{
        		// The media-store record is removed only when the file deletion succeeds. A failed
        		// deletion is only logged.
        		if (file.delete())
        			MediaStoreUtil.deleteMediaData(VideoPreviewActivity.this, mVideoInfo);
        		else
        			Log.e("delete file failed:", mVideoInfo.getVideoLocalPath());
        	}
        }
	}
	
	protected void publishVideo() {
	    // The dialog is shown on the main thread before the worker starts. mHandler dismisses it
	    // for both outcomes.
	    mProgressDialog = new BorderlessProgressDialog(VideoPreviewActivity.this);
	    mProgressDialog.setCanceledOnTouchOutside(false);
	    mProgressDialog.show();
	    
	    Thread scanTask = new Thread(new Runnable()
	    {
            @Override
            public void run()
            {
                // This runs on the worker thread, and each publish replaces mVideoInfo.
                mVideoInfo = new VideoInfo();
                mVideoInfo.setTitle(etTitle.getText().toString());
                mVideoInfo.setFrontPageTime(mFrontPageTimeMs * 1000L);
                mVideoInfo.setVideoLocalPath(mVideoUrl);
                // The first pattern gives the displayed publish time. The second, accurate to the
                // second, forms the copied file's name as "YY_" + timestamp + ".mp4".
                SimpleDateFormat sDateFormat    =   new SimpleDateFormat("yyyy-MM-dd HH:mm");  
                String date = sDateFormat.format(new java.util.Date());  
                mVideoInfo.setPublishTime(date);

                sDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                date = sDateFormat.format(new java.util.Date());
                
                String newVideoFile = ApplicationManager.getInstance().getPublishFolderName() 
                        + File.separator + "YY_" + date + ".mp4";
                
                // On success, the info points at the copy and its size and duration are refreshed.
                // On failure, MSG_FAIL is posted and the thread returns without scanning.
                if (FilePathUtil.copyFile(mVideoInfo.getVideoLocalPath(), newVideoFile, true))
                {
                    mVideoInfo.setVideoLocalPath(newVideoFile);
                    MediaStoreUtil.updateVideoSizeDuration(mVideoInfo);
                }
                else
                {                  
                    Message msg = new Message();
                    msg.what = MSG_FAIL;            
                    mHandler.sendMessage(msg);
                    return;
                }

	            // The record is built in the scan callback, because the id comes from the content
	            // URI the scan returns. A null URI counts as a failure.
	            MediaStoreUtil.mediaScan(getBaseContext(), newVideoFile, new MediaScannerConnection.OnScanCompletedListener() {

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        if (uri != null)
                        {
                            // ContentUris.parseId reads the numeric id at the end of the content
                            // URI, and that id becomes the vid.
                            long videoId = ContentUris.parseId(uri);
                            mVideoInfo.setVid(String.valueOf(videoId));
                            
                            // The video name and the cover name share one random UUID, so the pair
                            // is "video_<uuid>.mp4" and "img_<uuid>.jpg".
                            final String uuid = UUID.randomUUID().toString();
                            mVideoInfo.setVideoUrl("video_" + uuid + ".mp4");
                            mVideoInfo.setFrontPageUrl("img_" + uuid + ".jpg");
                            mVideoInfo.setStatus(VideoInfo.VIDEO_STATUS_WAITINGUPLOAD);
                            if (MediaStoreUtil.addMediaData(getApplicationContext(), mVideoInfo))
                            {
                                // The list is always in the order Qzone, Sina, QQ, whatever order
                                // the buttons were toggled in.
                                ArrayList<ShareType> types = new ArrayList<ShareModel.ShareType>();
                                if (isShareToQzone)
                                    types.add(ShareType.QZONE);
                                if (isShareToSina)
                                    types.add(ShareType.SINA);
                                if (isShareToQQ)
                                    types.add(ShareType.QQ);
                                mVideoInfo.setShareTypes(types);
                            	
                                // mHandler was created with the activity on the main thread, so
                                // these messages are handled there and can touch views.
                                Message msg = new Message();
                                msg.what = MSG_SUCCESS;            
                                mHandler.sendMessage(msg);
                            }
                            else
                            {                            
                                Message msg = new Message();
                                msg.what = MSG_FAIL;            
                                mHandler.sendMessage(msg);
                            }
                        }
                        else
                        {                            
                            Message msg = new Message();
                            msg.what = MSG_FAIL;            
                            mHandler.sendMessage(msg);
                        }
                    }	        
	            });
            }        
	    });
	    
	    scanTask.start();
	}
	
	protected void gotoPublishActivity() {
        // 回到首页
	    Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK starts MainActivity in a fresh task that replaces the
        // current back stack. finishAllActivities then closes any activities the application still
        // tracks.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("videoinfo", mVideoInfo);
        intent.putExtra("showMyVideo", true);
        startActivity(intent);
        
        ((ShortVideoApplication) getApplication()).finishAllActivities();
	}
	
	/**
	 * One listener serves all seven buttons and the surface view, and it dispatches on the view
	 * id. The final else branch is reached only by the surface view.
	 */
	OnSingleClickListener mSingleClickListener = new OnSingleClickListener()
	{
		@Override
		public void onClicked(View v)
		{
			int id = v.getId();
			
			if (id == R.id.btn_back)
			{
				backToPhotographActivity();
			}
			else if (id == R.id.btn_publish)
			{
                publishVideo();
			}
			else if (id == R.id.btn_play)
            {           
                playOrPause();
            }
			else if (id == R.id.btn_qq)
            {           
			    shareVideo(ShareType.QQ, v);
            }
			else if (id == R.id.btn_qqzone)
            {           
			    shareVideo(ShareType.QZONE, v);
            }
			else if (id == R.id.btn_weibo)
            {           
			    shareVideo(ShareType.SINA, v);
            }
			else if (id == R.id.btn_choosecover) {
				Intent intent = new Intent(VideoPreviewActivity.this,
						SelectFrontPage.class);
				intent.putExtra("VideoUrl", mVideoUrl);
				intent.putExtra("VideoSelectMs", mFrontPageTimeMs);
				// The request code is 0. onActivityResult does not check it.
				startActivityForResult(intent, 0);
			}
			else
			{
				// Tapping the video hides the keyboard, which may still be open from the title
				// field, and then toggles playback.
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				playOrPause();
			}
		}
	};
	
	/**
	 * Workers post these message codes, and mHandler switches on them.
	 */
	public static final int MSG_FAIL = 1;
	private static final int MSG_SUCCESS = 0;

	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MSG_SUCCESS:
			    // The dialog is dismissed and cleared before navigating, so a second message finds
			    // it null.
			    if (mProgressDialog != null)
                {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                
                gotoPublishActivity();
                
				break;
			case MSG_FAIL:
			    if (mProgressDialog != null)
                {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
			    
                // A failed publish deletes any copied file before telling the user.
                resetVideoFile();
                Toast.makeText(VideoPreviewActivity.this, VideoPreviewActivity.this.getString(R.string.sv_publish_failed), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	/**
	 * This calls resetVideoFile when it is invoked, so a cancelled publish removes its copied
	 * file.
	 */
	ProgressDialogCancelCallback mDialogCancelCallback = new ProgressDialogCancelCallback()
    {
        @Override
        public void onCancel()
        {
            resetVideoFile();
        }
    };

    /**
     * 播放暂停
     */
	protected void playOrPause() {
		try {
			// When the player is idle, it starts and the play button is hidden. Otherwise it
			// pauses and the button is shown. An exception, including one from a null player
			// before the surface exists, is only logged.
			if (!mPlayer.isPlaying()) {
				btnPlay.setVisibility(View.GONE);
				mPlayer.start();
			} else {
				btnPlay.setVisibility(View.VISIBLE);
				mPlayer.pause();
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to play video:" + e.getLocalizedMessage());
		}
	}
		
	protected void backToPhotographActivity() {
		this.finish();
	}
	
	/**
	 * 点击back键返回
	 */
	@Override
	public void onBackPressed() {
		backToPhotographActivity();
		super.onBackPressed();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (mPlayer != null) {
			try {
				// A finished video saves 0, and any exception from the player also falls back to
				// 0. Otherwise the current position is saved, and surfaceCreated seeks to it when
				// playback is rebuilt.
				if (mVideoFinished) {
					mVedioPauseTimeMs = 0;
				} else {
					mVedioPauseTimeMs = mPlayer.getCurrentPosition();
				}
			} catch (Exception e) {
				mVedioPauseTimeMs = 0;
			}
			// Playback is paused and the play button shown, so after returning the user must tap
			// to resume.
			if (mPlayer.isPlaying()) {
				try {
					mPlayer.pause();
					btnPlay.setVisibility(View.VISIBLE);
				}
				catch (Exception e)
				{
						
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// The player is paused and released, and any exception is ignored. Clearing the reference
		// keeps later code from using a released player.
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
}

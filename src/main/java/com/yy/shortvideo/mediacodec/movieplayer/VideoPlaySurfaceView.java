package com.yy.shortvideo.mediacodec.movieplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.yy.shortvideo.callback.VideoFrameFilterCallback;

/**
 * mVideoPlayHelper exists only from surfaceCreated() to surfaceDestroyed(), so the player methods
 * below must not be called outside that time.
 */
public class VideoPlaySurfaceView extends SurfaceView implements SurfaceHolder.Callback
{
	private static final String TAG = "VideoPlaySurfaceView";
	
	private MoviePlayerHelper mVideoPlayHelper = null;
	private VideoFrameFilterCallback mVideoFrameFilterCallback = null;
	private String mVideoUrl = null;
	
	public VideoPlaySurfaceView(Context context, AttributeSet attrs, VideoFrameFilterCallback videoFrameFilterCallback)
	{
		super(context, attrs);
		init();
		this.mVideoFrameFilterCallback = videoFrameFilterCallback;
	}
	
	public VideoPlaySurfaceView(Context context)
	{
		this(context, null,null);
	}
	
	public VideoPlaySurfaceView(Context context, VideoFrameFilterCallback videoFrameFilterCallback)
	{
		this(context, null,videoFrameFilterCallback);
	}
	
	public VideoPlaySurfaceView(Context context, AttributeSet attrs)
	{
		this(context,attrs,null);
	}
	
	public void setVideoFrameFilterCallback(VideoFrameFilterCallback videoFrameFilterCallback)
	{
		this.mVideoFrameFilterCallback = videoFrameFilterCallback;
		if(mVideoPlayHelper != null)
		{
			mVideoPlayHelper.setVideoFrameFilterCallback(videoFrameFilterCallback);
		}
	}
	
	private void init()
	{
		getHolder().addCallback(this);
	}
	
	/**
	 * Nulling the helper makes a second release() do nothing.
	 */
	public void release()
	{
		if(mVideoPlayHelper!= null)
		{
			mVideoPlayHelper.release();
			mVideoPlayHelper = null;
		}
	}

	public boolean isPlaying()
    {
    	return mVideoPlayHelper.isPlaying();
    }
    
    public void setDataSource(String videoUrl)
	{
		mVideoUrl = videoUrl;
		mVideoPlayHelper.setDataSource(videoUrl);
	}
    
    public void prepare()
    {
    	mVideoPlayHelper.prepare();
	}
    
    public void start()
    {
    	mVideoPlayHelper.startPlay();
    }
    
    public void pause()
    {
    	mVideoPlayHelper.pausePlay();
    }
    
    public void seekTo(long positionMs)
	{
    	mVideoPlayHelper.seekTo(positionMs);
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		// Each surfaceCreated() builds a fresh helper bound to this holder. A video that played on
		// the surface before it was destroyed is prepared again, paused on its first frame.
		mVideoPlayHelper = new MoviePlayerHelper(holder, mVideoFrameFilterCallback);
		if(mVideoUrl != null)
		{
			mVideoPlayHelper.setDataSource(mVideoUrl);
			mVideoPlayHelper.prepare();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
		if(mVideoPlayHelper != null)
		{
			mVideoPlayHelper.surfaceChanged(width, height);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		// The player draws to this surface, so it stops with it.
		release();
	}
}

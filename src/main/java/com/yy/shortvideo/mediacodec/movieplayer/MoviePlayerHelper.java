/*
 * Plays a video onto a SurfaceHolder by decoding it on a worker thread and drawing each frame with
 * OpenGL ES. The constructor builds the display surface and makes it current. surfaceChanged()
 * sets the viewport and projection and creates the Texture2DRender. prepare() starts the worker,
 * whose run() initializes the VideoDecodeHelper, wakes prepare() through mLock and then blocks in
 * decode(). The decoder calls preFrameDecoded() to pace frames by timestamp and onFrameDecoded()
 * to copy each frame out of its OutputSurface and draw or filter it; afterwards playbackStopped()
 * is posted through LocalHandler and GL and decoder resources are freed on the worker.
 */
package com.yy.shortvideo.mediacodec.movieplayer;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import com.yy.shortvideo.callback.VideoDecodeFrameCallback;
import com.yy.shortvideo.callback.VideoFrameFilterCallback;
import com.yy.shortvideo.mediacodec.opengl.InputSurface;
import com.yy.shortvideo.mediacodec.opengl.OutputSurface;
import com.yy.shortvideo.mediacodec.opengl.Texture2DRender;
import com.yy.shortvideo.mediacodec.videodecoder.VideoDecodeHelper;
import com.yy.shortvideo.utils.Log;

import java.nio.ByteBuffer;

public class MoviePlayerHelper implements VideoDecodeFrameCallback,Runnable
{
	private static final String TAG = "MoviePlayerHelper";
	
	private Object mLock = new Object(); //lock use to avoid init thread didn't start when use the player any method is called
	/**
	 * Set under mLock by signalReady() and read under it by waitUntilThreadReady(), so prepare()
	 * returns only once the worker has finished init() or failed.
	 */
	private boolean mReady = false;
	
	private InputSurface	mDisplaySurface = null;
	private Texture2DRender	mTextureRender = null;
	/**
	 * Default size until surfaceChanged() supplies the real one; processFrame() also hands these
	 * values to the filter callback.
	 */
	private int mWindowSurfaceWidth = 480;
	private int mWindowSurfaceHeight = 480;
	private float[] mProjectionMatrix = new float[16];
	private Thread mThread;
	private VideoDecodeHelper mVideoDecodeHelper = null;
	private String mVideoUrl = null;
	private PlayerFeedback mFeedback;
	private long mStartPosMs = 0;
	
	private ByteBuffer mDecodeFrameBuffer = null;
	private VideoFrameFilterCallback mVideoFrameFilterCallback = null;
	private LocalHandler mLocalHandler;
	private static final int MSG_PLAY_STOPPED = 0;

    public MoviePlayerHelper(SurfaceHolder holder, VideoFrameFilterCallback videoFrameFilterCallback)
	{
		mVideoFrameFilterCallback = videoFrameFilterCallback;
		if(mVideoDecodeHelper == null)
		{
			mVideoDecodeHelper = new VideoDecodeHelper();
		}
		
		if(mDisplaySurface == null)
		{
			mDisplaySurface = new InputSurface(holder);
			mDisplaySurface.makeCurrent();
		}
		
		if(mLocalHandler == null)
		{
			// The no-argument Handler binds to the Looper of the thread running this constructor,
			// so playbackStopped() runs there rather than on the worker thread.
			mLocalHandler = new LocalHandler();
		}
	}
    
    public void setVideoFrameFilterCallback(VideoFrameFilterCallback videoFrameFilterCallback)
    {
    	mVideoFrameFilterCallback = videoFrameFilterCallback;
    }
    
    public void surfaceChanged(int width,int height)
    {
    	mWindowSurfaceWidth = width;
    	mWindowSurfaceHeight = height;
    	
    	mDisplaySurface.makeCurrent();
    	// Use full window.
		GLES20.glViewport(0, 0, mWindowSurfaceWidth, mWindowSurfaceHeight);
		// Simple orthographic projection, with (0,0) in the center.
		Matrix.orthoM(mProjectionMatrix, 0, -mWindowSurfaceWidth/2, mWindowSurfaceWidth/2, -mWindowSurfaceHeight/2, mWindowSurfaceHeight/2, -1, 1);
		
		// The ortho bounds above use integer halves: a 480x800 surface gives x from -240 to 240
		// and y from -400 to 400, so one unit is one pixel.
		mDisplaySurface.makeCurrent();
		
		// The renderer is created only here, so drawing without a filter callback needs
		// surfaceChanged() to have run; later calls only pass on the new projection.
		if(mTextureRender == null)
		{
			mTextureRender = new Texture2DRender(mProjectionMatrix);
		}
		else
		{
			mTextureRender.updateProjectionMatrix(mProjectionMatrix);
		}
		mTextureRender.setFrameSize(mWindowSurfaceWidth, mWindowSurfaceHeight);
    }
    
    /**
     * Called from run()'s finally block on the worker thread; the filter hears it has finished
     * while the display surface is current, before the renderer and then the surface are freed.
     */
    private void releaseOpenGl()
	{
		if(mDisplaySurface != null)
		{
			mDisplaySurface.makeCurrent(); 
		}
		
		if(mVideoFrameFilterCallback != null)
		{
			mVideoFrameFilterCallback.onVideoFrameFilterFinished();
		}
		
		if(mTextureRender != null)
		{
			mTextureRender.release();
			mTextureRender = null;
		}
		
		if(mDisplaySurface != null)
		{
			mDisplaySurface.release();
			mDisplaySurface = null;
		}
	}
    
    /**
     * Stops the decoder, then joins the worker so its finally block, which frees the GL objects
     * and the decoder, has run before this returns. An interrupted join is swallowed and the
     * thread reference is still dropped.
     */
    public void release()
	{
    	mVideoDecodeHelper.terminate();
    	
		if(mThread != null && mThread.isAlive())
		{
			try
			{
				mThread.join();
			}
			catch(Exception e)
			{
				//do nothing
			}
			mThread = null;
		}
	}
    
    public void seekTo(long startPosMs)
	{
    	if(mVideoDecodeHelper != null)
    	{
    		mVideoDecodeHelper.seekTo(startPosMs);
    		// Also recorded because run() passes it to decode(), so a seek made before prepare()
    		// becomes the start position.
    		mStartPosMs = startPosMs;
    	}
	}
    
    public void  setDataSource(String videoUrl)
	{
		this.mVideoUrl = videoUrl;
	}
    
    public void prepare()
    {
    	// Only the first call starts a worker; later calls just switch the decode mode.
    	if(mThread == null)
    	{
    		mReady = false;
        	mThread = new Thread(this, "Movie Player");
        	mThread.start();
    		// Returns after init() succeeds, or from run()'s finally block if it throws.
    		waitUntilThreadReady();
    	}
    	
    	mVideoDecodeHelper.setDecodeMode(VideoDecodeHelper.DecodeMode.DecodeAFrame);
	}
    
    private void waitUntilThreadReady()
    {
		synchronized (mLock) 
		{
	        while (!mReady) 
	        {
	            try 
	            {
	                mLock.wait();
	            } 
	            catch (InterruptedException ie) 
	            { 
	            	//do nothing
	            }
	        }
	    }
	}
    
    public void startPlay()
    {
    	if(mVideoDecodeHelper != null)
    	{
    		// Wall-clock start in microseconds, the same unit preFrameDecoded() compares against.
    		mLastTime = System.nanoTime() / 1000L;
    		mVideoDecodeHelper.setDecodeMode(VideoDecodeHelper.DecodeMode.DecodeAFile);
			mVideoDecodeHelper.resume();
    	}
    }
    
    public void pausePlay()
    {
    	if(mVideoDecodeHelper != null)
    	{
    		// Negative values switch off pacing in preFrameDecoded() until it records fresh values
    		// from the next frame.
    		mLastPts = -1;
    		mLastTime = -1;
    		mVideoDecodeHelper.setDecodeMode(VideoDecodeHelper.DecodeMode.DecodeAFrame);
			mVideoDecodeHelper.pause();
    	}
    }
    
    public boolean isPlaying()
    {
    	return mVideoDecodeHelper == null ? false :  mVideoDecodeHelper.isPlaying();
    }
 
    public void setPlayerFeedback(PlayerFeedback feedback)
    {
    	mFeedback = feedback;
    }
    
	@Override
	public void run()
	{
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		
		try 
		{
			mVideoDecodeHelper.init(mVideoUrl, 480, 480, true);
			signalReady();
			// Blocks for the whole playback, calling preFrameDecoded() and onFrameDecoded() on
			// this thread for each frame.
			mVideoDecodeHelper.decode(mStartPosMs,-1, MoviePlayerHelper.this, null); 
			// Reached only when decode() returns normally; the feedback set at this moment travels
			// in the message.
			mLocalHandler.sendMessage(mLocalHandler.obtainMessage(MSG_PLAY_STOPPED, mFeedback));
		}
		catch(Exception e)
		{
			Log.e(TAG,"erro on movie player loop:",e);
		}
		finally
		{
			releaseOpenGl();			//release opengl need do work in current gl env, so release in this thread
			mVideoDecodeHelper.release();	//and the decoder's codec and surface, also on this thread
			// A failed init also ends the wait in prepare().
			signalReady();
		}
	}

	private void signalReady()
	{
		synchronized (mLock) 
		{
            mReady = true;
            mLock.notify();  // signal waitUntilThreadReady()
        }
	}
	
	private long mLastPts;
	private long mLastTime;
	/**
	 * Example: a timestamp gap of 33333 us with only 10000 us of wall time since the last frame
	 * leaves 23333 us, split into 23 ms and 333 us and passed as Thread.sleep(23, 333000).
	 */
	@Override
	public void preFrameDecoded(OutputSurface outputSurface)
	{
		long now = System.nanoTime() / 1000L;
		long thisPts = outputSurface.getPresentationTimeUs();
		
		//control the step of the frame sync
		if (mLastPts >= 0 && mLastTime > 0) 
		{
			long durationPts = thisPts - mLastPts;
			long duration = now - mLastTime;
			if (duration < durationPts) 
			{
				long sleepTimeUsec = durationPts - duration;
				// A wait of 41 ms or more is skipped and the frame goes out at once.
				if((sleepTimeUsec/1000) <= 40)
				{
					try
					{
						int ms = (int) (sleepTimeUsec / 1000);
						int us = (int) (sleepTimeUsec % 1000);
						// Thread.sleep takes nanoseconds as its second argument, so 333 us becomes
						// 333000.
						us = us * 1000; 
						
						Log.e(TAG, "sleep time:" + ms + "-" + us);
						Thread.sleep(ms, us);
					}
					catch(Exception e)
					{
						//do nothing
					}
				}
			}
		}
		// Updated on every frame, paced or not, so the next frame is measured against this one.
		mLastTime = now;
		mLastPts = outputSurface.getPresentationTimeUs();
	}

	@Override
	public void onFrameDecoded(OutputSurface outputSurface)
	{
		processFrame(outputSurface);
	}
	
	@Override
	public void onDecodeFinished() 
	{
	}
	
	/**
	 * Reads the frame's bytes while the OutputSurface is current, then switches to the display
	 * surface: the filter callback draws when set, with source and window sizes, otherwise the
	 * texture renderer does. The OutputSurface is made current again after the swap.
	 */
	public void processFrame(OutputSurface outputSurface)
	{
		if(outputSurface != null)
		{
			outputSurface.makeCurrent();
			ByteBuffer frame = outputSurface.getFrameByteBuffer();
			mDisplaySurface.makeCurrent();
			
			if(mVideoFrameFilterCallback != null)
			{
				mVideoFrameFilterCallback.onVideoFrameFilterProcess(frame, outputSurface.getWidth(), outputSurface.getHeight(), mWindowSurfaceWidth, mWindowSurfaceHeight);
			}
			else
			{
				mTextureRender.updateTextureData(frame, outputSurface.getWidth(), outputSurface.getHeight());
				mTextureRender.drawFrame();
			}
			
			mDisplaySurface.swapBuffers();
			outputSurface.makeCurrent();
		}
	}
    
	/**
     * Delivers player notifications to the {@link PlayerFeedback} on the handler's thread.
     */
	private static class LocalHandler extends Handler 
	{
		@Override
		public void handleMessage(Message msg) 
		{
            int what = msg.what;

            switch (what) 
            {
            case MSG_PLAY_STOPPED:
	            // The feedback is the one captured when the message was sent, so a later
	            // setPlayerFeedback() does not change who this message notifies.
	            PlayerFeedback fb = (PlayerFeedback) msg.obj;
	            if (fb != null) 
	            {
	                fb.playbackStopped();
	            }
            	break;
            default:
            	break;
            }
        }
    }
    
	/**
     * Feedback object notified by the player.
     */
    public interface PlayerFeedback 
    {
        void playbackStopped();
    }
}

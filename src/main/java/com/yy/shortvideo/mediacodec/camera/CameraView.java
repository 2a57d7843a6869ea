/*
 * Runs a CameraHelper on its own worker thread, started and stopped by the surface lifecycle:
 * surfaceCreated stores the holder and starts the preview, and surfaceDestroyed clears it and
 * stops. The worker passes the holder and the stored settings to init and runs processCamera only
 * if init returns true. In every case it releases the helper and nulls the field in finally, so a
 * later start can build a new one. stopCameraPreview asks the helper to stop and joins the worker,
 * so it returns only after the release has run.
 */
package com.yy.shortvideo.mediacodec.camera;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.yy.shortvideo.callback.VideoCameraFilterCallback;
import com.yy.shortvideo.callback.VideoDecodeFrameCallback;
import com.yy.shortvideo.utils.Log;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback {

	private static final String TAG = "CameraView";
	
	/**
	 * The two shorter constructors fix the preview at 480x480 and 25 fps.
	 */
	private int mCameraPreviewWidth = 0;
	private int mCameraPreviewHeight = 0;
	private int mCameraPreviewFps = 0;

	private int mCameraFacing;
	private int mSurfaceOutputWidth = 0;
	private int mSurfaceOutputHeight = 0;

	/**
	 * The worker reads this once, when it calls init.
	 */
	private SurfaceHolder mSurfaceHolder = null;
	private VideoDecodeFrameCallback mVideoDecodeFrameCallback = null;
	private VideoCameraFilterCallback mVideoCameraFilterCallback = null;
	private Thread mCameraThread = null;
	private CameraHelper mCameraHelper = null;

	public CameraView(Context context, int previewWidth, int previewHeight,
			int previewFps, int outputWidth, int outputHeight,
			int frontOrBackCamera, VideoDecodeFrameCallback videoDecodeFrameCallback,
			VideoCameraFilterCallback videoCameraFilterCallback) {
		super(context);
		
		getHolder().addCallback(this);

		mCameraPreviewWidth = previewWidth;
		mCameraPreviewHeight = previewHeight;
		mCameraPreviewFps = previewFps;
		mCameraFacing = frontOrBackCamera;
		mSurfaceOutputWidth = outputWidth;
		mSurfaceOutputHeight = outputHeight;
		mVideoDecodeFrameCallback = videoDecodeFrameCallback;
		mVideoCameraFilterCallback = videoCameraFilterCallback;

	}

	public CameraView(Context context, int outputWidth, int outputHeight,
			int frontOrBackCamera, VideoDecodeFrameCallback videoDecodeFrameCallback) {
		this(context, 480, 480,
				25, outputWidth, outputHeight, frontOrBackCamera, videoDecodeFrameCallback, null);
	}

	public CameraView(Context context, int outputWidth, int outputHeight,
			int frontOrBackCamera, VideoDecodeFrameCallback videoDecodeFrameCallback,
			VideoCameraFilterCallback videoCameraFilterCallback) {
		this(context, 480, 480,
				25, outputWidth, outputHeight, frontOrBackCamera, videoDecodeFrameCallback, videoCameraFilterCallback);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceHolder = holder;
		Log.v(TAG, "SurfaceHolder is set");
		startCameraPreview();
	}

	/**
	 * Size changes are ignored; the output size is fixed at construction.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceHolder = null;
		stopCameraPreview();
	}

	/**
	 * Does nothing while a helper exists, so repeated surface creations do not start a second
	 * worker.
	 */
	public void startCameraPreview() {
		if (mCameraHelper == null) {
			// Built here, not on the thread, so a stop that comes before the thread runs finds it.
			mCameraHelper = new CameraHelper();
			mCameraThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						boolean result = mCameraHelper.init(mSurfaceHolder, mCameraPreviewWidth, 
								mCameraPreviewHeight, mCameraPreviewFps, mSurfaceOutputWidth, 
								mSurfaceOutputHeight, mVideoDecodeFrameCallback, mVideoCameraFilterCallback);
						// A false result from init skips processing, but the finally block still
						// releases the helper.
						if (result) {
							mCameraHelper.processCamera();
						}
					} catch (Exception e) {
						// Any exception ends the worker after being logged; the release in finally
						// still runs.
						Log.e(TAG, "camera failed:"+e.getMessage());
					} finally {
						if (mCameraHelper != null) {
							mCameraHelper.release();
							mCameraHelper = null;
						}
					}
				}
			});

			// The worker gets the highest thread priority.
			mCameraThread.setPriority(Thread.MAX_PRIORITY);
			mCameraThread.start();
		}
	}

	/**
	 * Does nothing once the worker has finished and nulled the helper; exceptions from the join
	 * are ignored before the thread reference is dropped.
	 */
	public void stopCameraPreview() {
		if (mCameraHelper != null) {
			mCameraHelper.stopCameraPreview();
			if (mCameraThread != null) {
				try {
					mCameraThread.join();
				} catch (Exception ex) {
				}

				mCameraThread = null;
			}
		}
	}
}

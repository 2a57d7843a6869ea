/*
 * Hosts a camera preview drawn by a separate CameraRenderThread and turns each UI or surface event
 * into a message on that thread's handler. startCameraPreview creates the thread, waits until it
 * is ready and replays a surface that already exists. The surface callbacks forward creation, size
 * changes and destruction while a thread is running. stopCameraPreview posts a shutdown, joins the
 * thread and drops it, so the send methods that do not check for null need startCameraPreview to
 * have run first. Finger releases become camera focus-area requests.
 */
package com.yy.shortvideo.mediacodec.camera;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.yy.shortvideo.callback.CameraResultCallback;
import com.yy.shortvideo.callback.VideoCameraFilterCallback;
import com.yy.shortvideo.callback.VideoDecodeFrameCallback;
import com.yy.shortvideo.utils.Log;

public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	private static final String TAG = "CameraSurfaceView";
	/**
	 * Static, so it is shared by every instance. surfaceCreated sets it, and surfaceDestroyed
	 * clears it. startCameraPreview replays it if the surface appeared first.
	 */
	private static SurfaceHolder sSurfaceHolder = null;
	
	/**
	 * Preview settings are passed unchanged to CameraRenderThread on each start; the two shorter
	 * constructors fix them at 480x480 and 25 fps.
	 */
	private int mCameraPreviewWidth = 0;
	private int mCameraPreviewHeight = 0;
	private int mCameraPreviewFps = 0;

	/**
	 * Only the initial facing is kept here: changeFrontBackCamera does not update it, so a stop
	 * followed by a start reopens the facing given at construction.
	 */
	private int mCameraFacing;
	private int mSurfaceOutputWidth = 0;
	private int mSurfaceOutputHeight = 0;
	
	private VideoDecodeFrameCallback mVideoDecodeFrameCallback = null;
	private VideoCameraFilterCallback mVideoCameraFilterCallback=null;

	/**
	 * Non-null only between startCameraPreview and stopCameraPreview; the null checks below decide
	 * whether events reach the render thread or are just logged.
	 */
	private CameraRenderThread mCameraRenderThread = null;
	private Handler mUIHandler = null;

	/**
	 * Only stores the settings and registers for surface callbacks; no camera or thread starts
	 * until startCameraPreview.
	 */
	public CameraSurfaceView(Context context, int previewWidth, int previewHeight,
							 int previewFps, int outputWidth, int outputHeight,
							 int frontOrBackCamera, VideoDecodeFrameCallback videoDecodeFrameCallback,
							 VideoCameraFilterCallback videoCameraFilterCallback, Handler handler) {
		super(context);

		mCameraPreviewWidth = previewWidth;
		mCameraPreviewHeight = previewHeight;
		mCameraPreviewFps = previewFps;
		mCameraFacing = frontOrBackCamera;
		mSurfaceOutputWidth = outputWidth;
		mSurfaceOutputHeight = outputHeight;
		mVideoDecodeFrameCallback = videoDecodeFrameCallback;
		mVideoCameraFilterCallback=videoCameraFilterCallback;
		mUIHandler = handler;

		getHolder().addCallback(this);
	}

	/**
	 * Same as the full constructor with a 480x480 preview at 25 fps and no filter callback.
	 */
	public CameraSurfaceView(Context context, int outputWidth, int outputHeight,
							 int frontOrBackCamera, VideoDecodeFrameCallback videoDecodeFrameCallback, Handler handler) {
		this(context, 480, 480,
				25, outputWidth, outputHeight, frontOrBackCamera, videoDecodeFrameCallback, null, handler);
	}

	public CameraSurfaceView(Context context, int outputWidth, int outputHeight, int frontOrBackCamera,
									VideoDecodeFrameCallback videoDecodeFrameCallback, VideoCameraFilterCallback videoCameraFilterCallback,
									Handler handler) {
		this(context, 480, 480,
				25, outputWidth, outputHeight, frontOrBackCamera, videoDecodeFrameCallback, videoCameraFilterCallback, handler);
	}

	/**
	 * Has an effect only while a render thread exists; a callback set before startCameraPreview is
	 * dropped, and a thread built by a later start does not receive it.
	 */
	public void setCameraResultCallback(CameraResultCallback cameraResultCallback) {
		if(mCameraRenderThread!=null){
			mCameraRenderThread.setCameraResultCallback(cameraResultCallback);
		}
	}

	/**
	 * Calling this again while a thread exists does nothing; waitUntilReady is called before
	 * getHandler so the handler is asked for only after the thread has started.
	 */
	public void startCameraPreview() {
		if (mCameraRenderThread == null) {

			mCameraRenderThread = new CameraRenderThread(mCameraPreviewWidth, mCameraPreviewHeight,
												mCameraPreviewFps, mSurfaceOutputWidth, mSurfaceOutputHeight,
												mCameraFacing, mVideoDecodeFrameCallback, mVideoCameraFilterCallback, mUIHandler);

			mCameraRenderThread.setName("Magic Camera Render");
			mCameraRenderThread.start();
			mCameraRenderThread.waitUntilReady();

			CameraRenderThread.CameraRenderHandler renderHandler = mCameraRenderThread.getHandler();

			// Only the creation is replayed; a surfaceChanged size that arrived before the thread
			// existed is not resent.
			if (sSurfaceHolder != null) {
				renderHandler.sendSurfaceCreated(sSurfaceHolder);
			}
		}
	}

	/**
	 * Blocks the caller until the render thread ends after handling the shutdown message; an
	 * interrupted join is logged and teardown continues.
	 */
	public void stopCameraPreview() {
		if (mCameraRenderThread != null) {
			CameraRenderThread.CameraRenderHandler renderHandler = mCameraRenderThread.getHandler();
			renderHandler.sendThreadShutdown();

			try {
				mCameraRenderThread.join();
			} catch (InterruptedException ie) {
				Log.e(TAG, "Failed to shutdown"+ie.getMessage());
				ie.printStackTrace();
			}

			// Runs while the field still points at the thread, which is why the field is cleared
			// last.
			invalidateHandler();

			mCameraRenderThread = null;
		}
	}



	/**
	 * Delegates directly and needs a running render thread.
	 */
	public long getRecordDurationMs(){
		return mCameraRenderThread.getRecordDurationMs();
	}

	private void invalidateHandler() {
		if (mCameraRenderThread != null) {
			CameraRenderThread.CameraRenderHandler renderHandler = mCameraRenderThread.getHandler();
			renderHandler.invalidateHandler();
		}
	}

	public void forceCameraRedraw() {
		CameraRenderThread.CameraRenderHandler renderHandler = mCameraRenderThread.getHandler();
		renderHandler.sendForceRedraw();
	}

	/**
	 * Like forceCameraRedraw and the change methods, this sends straight to the handler and needs
	 * startCameraPreview to have run.
	 */
	public void startMovieRecording(String recordOutputFile) {
		CameraRenderThread.CameraRenderHandler renderHandler = mCameraRenderThread.getHandler();
		renderHandler.sendStartMovieRecording(recordOutputFile);
	}

	/**
	 * After posting the stop, the caller blocks through a helper thread that it joins, for at most
	 * about 10 s; exceptions from that join are ignored.
	 */
	public void stopMovieRecording() {
		CameraRenderThread.CameraRenderHandler renderHandler = mCameraRenderThread.getHandler();
		renderHandler.sendStopMovieRecording();

		// Block until the render thread signals that recording has stopped (at most 10 s)
		Thread th = new Thread(new Runnable() {

			@Override
			public void run() {
				// mRecordingStatus is checked under the same lock used for the wait, so if
				// recording has already ended no wait happens and the call returns at once.
				synchronized (mCameraRenderThread.mStopRecordObject) {
					if (mCameraRenderThread.mRecordingStatus) {
						try {
							mCameraRenderThread.mStopRecordObject.wait(10000);
						} catch (InterruptedException ie) {
							throw new RuntimeException("release: " + ie);
						}
					}
				}
			}
		});

		th.start();
		try {
			th.join();
		} catch (Exception e) {
		}
	}

	/**
	 * Reports false when no render thread exists instead of delegating.
	 */
	public boolean isCameraRecording() {
		return mCameraRenderThread == null ? false : mCameraRenderThread
				.isMovieEncoding();
	}

	public void changeFrontBackCamera(int cameraFacing) {
		CameraRenderThread.CameraRenderHandler renderHandler = mCameraRenderThread.getHandler();
		renderHandler.sendChangeFrontBackCamera(cameraFacing);
	}

	public void changePreviewZoom(int zoom) {
		CameraRenderThread.CameraRenderHandler renderHandler = mCameraRenderThread.getHandler();
		renderHandler.sendChangePreviewZoom(zoom);
	}

	public void changeFlashLight() {
		CameraRenderThread.CameraRenderHandler renderHandler = mCameraRenderThread.getHandler();
		renderHandler.sendChangeFlashLight();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A second creation while the shared holder is set is only logged; the holder is
		// overwritten anyway.
		if (sSurfaceHolder != null) {
			Log.e(TAG, "sSurfaceHolder is already set");
		}

		sSurfaceHolder = holder;

		// Without a thread the holder stays in the static field so that startCameraPreview can
		// hand it over later.
		if (mCameraRenderThread != null) {
			CameraRenderThread.CameraRenderHandler renderHandler = mCameraRenderThread.getHandler();
			renderHandler.sendSurfaceCreated(holder);
		} else {
			Log.d(TAG, "Camera RenderThread surfaceCreated");
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
							   int height) {
		// Size changes are dropped when no thread is running.
		if (mCameraRenderThread != null) {
			CameraRenderThread.CameraRenderHandler renderHandler = mCameraRenderThread.getHandler();
			renderHandler.sendSurfaceChanged(width, height);
		} else {
			Log.d(TAG, "Camera RenderThread surfaceChanged");
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCameraRenderThread != null) {
			CameraRenderThread.CameraRenderHandler renderHandler = mCameraRenderThread.getHandler();
			renderHandler.sendSurfaceDestroyed();
		} else {
			Log.d(TAG, "Camera RenderThread surfaceChanged");
		}

		// Cleared after the destroy is forwarded; the static is shared, so this also clears a
		// holder another instance stored.
		sSurfaceHolder = null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_UP triggers focus, yet every event returns true so the view consumes the
		// whole gesture.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			float pointX = event.getX();
			float pointY = event.getY();

			// A 200-pixel square around the touch is scaled with integer math into focus
			// coordinates; for a 1000-pixel-wide view, x=500 gives left 400*2000/1000-1000 = -200
			// and right 200, while x=50 gives left -1100, because the square is not clamped to the
			// view.
			Rect touchRect = new Rect((int) (pointX - 100),
					(int) (pointY - 100), (int) (pointX + 100),
					(int) (pointY + 100));

			// Map view coordinates to the camera focus area range [-1000, 1000]
			Rect targetFocusRect = new Rect(touchRect.left * 2000
					/ this.getWidth() - 1000, touchRect.top * 2000
					/ this.getHeight() - 1000, touchRect.right * 2000
					/ this.getWidth() - 1000, touchRect.bottom * 2000
					/ this.getHeight() - 1000);

			// The focus request is dropped if no render thread is running.
			if (mCameraRenderThread != null) {
				CameraRenderThread.CameraRenderHandler renderHandler = mCameraRenderThread
						.getHandler();
				renderHandler.sendForceAreaFocus(targetFocusRect);
			}
		}

		return true;
	}

}

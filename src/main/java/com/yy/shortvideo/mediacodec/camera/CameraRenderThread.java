/*
 * Runs a dedicated looper thread that owns the camera and the GL pipeline. run opens the camera,
 * wakes callers blocked in waitUntilReady, then handles messages posted through
 * CameraRenderHandler until shutdown, after which it releases the camera and GL resources. The
 * camera streams into the output surface's SurfaceTexture, and each frame-available callback only
 * posts a message, so latching, drawing, filtering, display and encoding all run on this thread
 * with its GL contexts. A surface-created message must come before frames: it builds the display
 * and output surfaces and only then attaches the camera and starts the preview. The start and stop
 * recording messages set and clear the recording state (encoder, start timestamp, recording flag),
 * and every redraw reads it.
 */
package com.yy.shortvideo.mediacodec.camera;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;

import com.yy.shortvideo.activities.PhotographActivity;
import com.yy.shortvideo.callback.CameraResultCallback;
import com.yy.shortvideo.callback.VideoCameraFilterCallback;
import com.yy.shortvideo.callback.VideoDecodeFrameCallback;
import com.yy.shortvideo.mediacodec.opengl.GLUtil;
import com.yy.shortvideo.mediacodec.opengl.InputSurface;
import com.yy.shortvideo.mediacodec.opengl.OutputSurface;
import com.yy.shortvideo.mediacodec.opengl.Texture2DRender;
import com.yy.shortvideo.mediacodec.videoencoder.VideoEncodeHelper;
import com.yy.shortvideo.utils.CameraUtil;
import com.yy.shortvideo.utils.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class CameraRenderThread extends Thread implements SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "MagicCameraRenderThread";
    /**
     * Volatile because run assigns it on this thread while other threads read it through
     * getHandler and onFrameAvailable. It is null until run has created it, so callers should call
     * waitUntilReady first.
     */
    private volatile CameraRenderHandler mRenderHandler = null;
    private Object mLock = new Object();
    /**
     * Guarded by mLock. It becomes true once openCamera returns, even if the open failed, and
     * false again after the camera and GL resources are released.
     */
    private boolean mReady = false;

    private InputSurface mDisplaySurface = null;
    private OutputSurface mOutputSurface = null;

    private Texture2DRender mTextureRender = null;
    private SurfaceTexture mCameraTexture = null;
    /**
     * A 16-float matrix that Matrix.orthoM fills in setupSurfaceProjection and that is handed to
     * Texture2DRender.
     */
    private float[] mProjectionMatrix = new float[16];
    /**
     * Set by stopMovieRecording from the last relative timestamp, divided by 1000 to give
     * milliseconds.
     */
    private long mRecordDurationMs = 0;

    private Camera mCamera = null;
    private Camera.AutoFocusCallback mAutoFocusCallback = null;
    /**
     * Compared with CameraInfo.facing, so it holds CAMERA_FACING_BACK or CAMERA_FACING_FRONT.
     * changeFrontBackCamera rewrites it.
     */
    private int mCameraFacing = 0;
    /**
     * The preview size and fps hold the requested values until openCamera overwrites them with the
     * size the camera accepted and the fps it chose.
     */
    private int mCameraPreviewWidth = 0;
    private int mCameraPreviewHeight = 0;
    private int mCameraPreviewFps = 0;
    private int mOutputWidth = 0;
    private int mOutputHeight = 0;

    private VideoCameraFilterCallback mVideoCameraFilterCallback = null;
    private VideoDecodeFrameCallback mVideoDecodeFrameCallback = null;
    /**
     * Holds -1 while idle. While recording it holds the texture timestamp, in microseconds, taken
     * when recording started.
     */
    private long mStartPresentationTimeUs = -1;
    private CameraResultCallback mCameraResultCallback = null;
    private Handler mUIHandler;
    public void setCameraResultCallback(CameraResultCallback cameraResultCallback) {
        mCameraResultCallback = cameraResultCallback;
    }

    private int mScreenWidth = 0;
    private int mScreenHeight = 0;

    /**
     * Written only on the render thread. stopMovieRecording clears it while holding
     * mStopRecordObject.
     */
    public boolean mRecordingStatus = false;
    private VideoEncodeHelper mEncoder = null;
    /**
     * Monitor that stopMovieRecording notifies with notifyAll once recording has stopped, so other
     * threads can wait on it.
     */
    public Object mStopRecordObject = new Object();

    public CameraRenderThread(int previewWidth, int previewHeight, int previewFps, int outputWidth, int outputHeight, int frontOrBackCamera, VideoDecodeFrameCallback videoDecodeFrameCallback, VideoCameraFilterCallback videoCameraFilterCallback, Handler uiHandler) {
        mCameraPreviewWidth = previewWidth;
        mCameraPreviewHeight = previewHeight;
        mCameraPreviewFps = previewFps;

        mOutputWidth = outputWidth;
        mOutputHeight = outputHeight;

        mCameraFacing = frontOrBackCamera;
        mVideoDecodeFrameCallback = videoDecodeFrameCallback;
        mUIHandler = uiHandler;
        mVideoCameraFilterCallback = videoCameraFilterCallback;

        // Empty callback that forceAreaFocus passes to autoFocus; focus results are ignored.
        mAutoFocusCallback = new Camera.AutoFocusCallback() {

            @Override
            public void onAutoFocus(boolean success, Camera camera) {

            }
        };
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // The SurfaceTexture may deliver this on another thread, so it only posts a message and
        // updateTexImage runs on the render thread with the GL context current.
        mRenderHandler.sendFrameAvailable();
    }

    @Override
    public void run() {
        // Looper.prepare must come before the handler is created, because the Handler constructor
        // binds to the current thread's looper.
        Looper.prepare();
        mRenderHandler = new CameraRenderHandler(this);
        // The camera is opened before readiness is signalled, so once waitUntilReady returns,
        // mCamera is either set or the open has failed.
        openCamera(mCameraPreviewWidth, mCameraPreviewHeight, mCameraPreviewFps);
        synchronized (mLock) {
            mReady = true;
            mLock.notify();
        }
        // Blocks until threadShutdown quits the looper. Only then do the release steps below run,
        // still on this thread.
        Looper.loop();
        Log.d(TAG, "looper quit");
        releaseCamera();
        releaseGl();
        synchronized (mLock) {
            mReady = false;
        }
    }

    public void waitUntilReady() {
        synchronized (mLock) {
            while (!mReady) {
                try {
                    // Each wait is bounded to 8 seconds, but the loop checks mReady again, so the
                    // method returns only once the thread is ready. An interrupt is logged and the
                    // wait goes on.
                    mLock.wait(8000);
                } catch (InterruptedException ie) {
                    Log.e(TAG, ie.getMessage());
                }
            }
        }
    }

    public long getRecordDurationMs() {
        return mRecordDurationMs;
    }

    public CameraRenderHandler getHandler() {
        return mRenderHandler;
    }

    private void openCamera(int previewWidth, int previewHeight, int previewFps) {
        // Does nothing if a camera is already open, which is why changeFrontBackCamera releases
        // the camera first.
        if (mCamera == null) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            int numCameras = Camera.getNumberOfCameras();
            for (int i = 0; i < numCameras; i++) {
                Camera.getCameraInfo(i, info);
                // Opens the first camera whose facing matches. The break ends the search after
                // that attempt even if Camera.open threw.
                if (info.facing == mCameraFacing) {
                    try {
                        mCamera = Camera.open(i);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        Log.e(TAG, "Camera Open failed!");
                        // A camera-service connection failure sends MSG_CAMERA_OPEN_FAIL to the UI
                        // handler and gives up without the default-camera fallback. Other open
                        // failures fall through to it.
                        if (e.getMessage().equals("Fail to connect to camera service")) {
                            if (mUIHandler != null) {
                                mUIHandler.sendMessage(mUIHandler.obtainMessage(PhotographActivity.MSG_CAMERA_OPEN_FAIL));
                            }
                            return;
                        }
                    }
                    break;
                }
            }
            // Falls back to Camera.open() with no index, which asks for the first back-facing
            // camera.
            if (mCamera == null) {
                try {
                    mCamera = Camera.open();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "Default Camera Open failed!");
                    if (e.getMessage().equals("Fail to connect to camera service")) {
                        if (mUIHandler != null) {
                            mUIHandler.sendMessage(mUIHandler.obtainMessage(PhotographActivity.MSG_CAMERA_OPEN_FAIL));
                        }
                        return;
                    }
                }
            }
            if (mCamera != null) {
                Camera.Parameters parms = mCamera.getParameters();
                CameraUtil.choosePreviewSize(parms, previewWidth, previewHeight);
                // The chosen fps is stored here and later used as the encoder frame rate in
                // startMovieRecording.
                mCameraPreviewFps = CameraUtil.chooseFixedPreviewFps(parms, previewFps);
                // Size and fps are applied before the focus mode is tried, so if the device
                // rejects continuous-video focus only that second setParameters fails and the
                // earlier settings stay.
                mCamera.setParameters(parms);

                parms.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                try {
                    mCamera.setParameters(parms);
                    Log.e(TAG, "Support FOCUS_MODE_CONTINUOUS_VIDEO");
                } catch (Exception e) {
                    Log.e(TAG, "Not support FOCUS_MODE_CONTINUOUS_VIDEO");
                }
                // Reads back the size that choosePreviewSize wrote into parms, not the size that
                // was requested.
                Camera.Size previewSize = parms.getPreviewSize();
                mCameraPreviewWidth = previewSize.width;
                mCameraPreviewHeight = previewSize.height;
                Log.d(TAG, "OpenCamera done previewWidth = " + mCameraPreviewWidth + ", previewHeight = " + mCameraPreviewHeight + ", mCameraPreviewFps = " + mCameraPreviewFps);
            }
        }
    }

    private void startCameraPreview() {
        if (mCamera != null) {
            try {
                mCamera.setPreviewTexture(mCameraTexture);
            } catch (IOException ioe) {
                // Turns the checked IOException into a RuntimeException that propagates out of
                // handleMessage.
                throw new RuntimeException(ioe);
            }
            mCamera.startPreview();
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // Preview is stopped before release. Nulling the field lets openCamera open a camera
            // again.
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            Log.d(TAG, "ReleaseCamera done");
        }
    }

    /**
     * Releases the GL resources allocated in surfaceCreated().
     */
    private void releaseGl() {
        if (mOutputSurface != null) {
            // Makes the output context current first, so the filter's finish callback and the
            // output release happen under it. The display context is made current afterwards to
            // release the renderer and the display surface.
            mOutputSurface.makeCurrent();
        }
        if (mVideoCameraFilterCallback != null) {
            mVideoCameraFilterCallback.onVideoCameraFilterFinished();
        }
        if (mOutputSurface != null) {
            mOutputSurface.release();
            mOutputSurface = null;
            // The camera's texture went with the output surface; the next surfaceCreated binds the
            // camera to the new one.
            mCameraTexture = null;
        }
        if (mDisplaySurface != null) {
            mDisplaySurface.makeCurrent();
        }
        if (mTextureRender != null) {
            mTextureRender.release();
            mTextureRender = null;
        }
        if (mDisplaySurface != null) {
            mDisplaySurface.release();
            mDisplaySurface = null;
        }
    }

    /**
     * Sets up the projection and the display renderer for the given size.
     * <p/>
     * On the first call, attaches the camera to the output surface's
     * SurfaceTexture and starts the preview.
     */
    private void setupSurfaceProjection(int width, int height) {
        // Use full window.
        GLES20.glViewport(0, 0, width, height);
        // Simple orthographic projection, centered at (0,0).
        Matrix.orthoM(mProjectionMatrix, 0, -width / 2, width / 2, -height / 2, height / 2, -1, 1);
        // Makes the display context current so the renderer is created or updated in the context
        // that later draws to the screen.
        mDisplaySurface.makeCurrent();
        if (mTextureRender == null) {
            mTextureRender = new Texture2DRender(mProjectionMatrix);
        } else {
            mTextureRender.updateProjectionMatrix(mProjectionMatrix);
        }
        // Called from surfaceCreated, where width and height are the output size, so the
        // renderer's frame size matches the output pixel buffer.
        mTextureRender.setFrameSize(width, height);
        // Restores the output context, because the camera texture and the per-frame drawing use
        // it.
        mOutputSurface.makeCurrent();
        // The camera is attached to each new output SurfaceTexture once; later calls just update
        // the projection.
        if (mCameraTexture == null) {
            mCameraTexture = mOutputSurface.getSurfaceTexture();
            mCameraTexture.setOnFrameAvailableListener(this);
            startCameraPreview();
        }
    }

    /**
     * Returns microseconds since recording started, or 0 when the texture has no timestamp yet (or
     * is gone with the surface) or no start is set (start is -1 when idle). For example, a raw
     * 5,000,000,000 ns with start 4,000,000 us gives 1,000,000 us.
     */
    private long getSurfaceTextureTimestamp() {
        long rawTimestampNanos = mOutputSurface == null ? 0 : mOutputSurface.getSurfaceTexture().getTimestamp();
        long relTimestampUs = 0;
        if (rawTimestampNanos != 0 && mStartPresentationTimeUs > 0) {
            relTimestampUs = rawTimestampNanos / 1000 - mStartPresentationTimeUs;
        }
        return relTimestampUs;
    }

    /**
     * Prepares the surface.
     *
     * @param holder
     */
    private void surfaceCreated(SurfaceHolder holder) {
        // Each surface is built only when it is missing. Repeated create messages reuse the
        // existing surfaces, and after surfaceDestroyed both are rebuilt.
        if (mDisplaySurface == null) {
            mDisplaySurface = new InputSurface(holder);
            mDisplaySurface.makeCurrent();
        }
        if (mOutputSurface == null) {
            mOutputSurface = new OutputSurface(mOutputWidth, mOutputHeight);
            mOutputSurface.makeCurrent();
        }
        // Order matters: the crop uses the preview size that openCamera settled on, and
        // setupSurfaceProjection must run last because it attaches the camera.
        mOutputSurface.updateRotateForCamera(true);
        calculateCameraRatioCrop();
        setupSurfaceProjection(mOutputWidth, mOutputHeight);
    }

    /**
     * Crops a centred square whose side is the preview's short side. For example, a 1280x720
     * preview gives startY = (1280 - 720) / 2 = 280 and a 720x720 crop. The long-side offset goes
     * into startY, and height is passed before width, the same swapped axes calculateCameraCrop
     * uses.
     */
    private void calculateCameraRatioCrop() {
        int startX = 0;
        int startY = 0;
        int cropWidth = 0;
        int cropHeight = 0;
        if (mCameraPreviewWidth >= mCameraPreviewHeight) {
            startY = (mCameraPreviewWidth - mCameraPreviewHeight) / 2;
            cropHeight = mCameraPreviewHeight;
            cropWidth = mCameraPreviewHeight;
        } else if (mCameraPreviewWidth < mCameraPreviewHeight) {
            startX = (mCameraPreviewHeight - mCameraPreviewWidth) / 2;
            cropWidth = mCameraPreviewWidth;
            cropHeight = mCameraPreviewWidth;
        }
        mOutputSurface.setCropRect(startX, startY, cropWidth, cropHeight, mCameraPreviewHeight, mCameraPreviewWidth);
        mOutputSurface.setFrameSize(mOutputWidth, mOutputHeight);
    }

    /**
     * Crops a centred region of the output size. For example, a 1280x720 preview with a 640x480
     * output gives startY = (1280 - 640) / 2 = 320 and startX = (720 -480) / 2 = 120. An offset
     * stays 0 when the preview is not larger than the output along that axis.
     */
    private void calculateCameraCrop() {
        int startX = 0, startY = 0;
        if (mCameraPreviewWidth > mOutputWidth) {
            startY = (mCameraPreviewWidth - mOutputWidth) / 2;
        }
        if (mCameraPreviewHeight > mOutputHeight) {
            startX = (mCameraPreviewHeight - mOutputHeight) / 2;
        }
        mOutputSurface.setCropRect(startX, startY, mOutputWidth, mOutputHeight, mCameraPreviewHeight, mCameraPreviewWidth);
    }

    /**
     * Scales the frame to keep the preview aspect ratio. A landscape preview fits the output width
     * and a portrait preview fits the output height. For example, 1280x720 with an output width of
     * 480 gives percent 0.5625 and a 480x270 frame.
     */
    private void calculateCameraResize() {
        float percent = 1.f;//纵横比例
        int realWidth = 0;
        int realHeight = 0;
        if (mCameraPreviewWidth >= mCameraPreviewHeight) {
            percent = (float) mCameraPreviewHeight / mCameraPreviewWidth;
            realWidth = mOutputWidth;
            realHeight = (int) (mOutputWidth * percent);
        }
        if (mCameraPreviewWidth < mCameraPreviewHeight) {
            percent = (float) mCameraPreviewWidth / mCameraPreviewHeight;
            realWidth = mOutputHeight;
            realHeight = (int) (mOutputHeight * percent);
        }
        mOutputSurface.setFrameSize(realWidth, realHeight);
    }

    /**
     * Stores the window surface size.
     *
     * @param width
     * @param height
     */
    private void surfaceChanged(int width, int height) {
        mScreenWidth = width;
        mScreenHeight = height;
    }

    private void surfaceDestroyed() {
        releaseGl();
    }

    /**
     * Shuts down the thread.
     */
    private void threadShutdown() {
        try {
            // The finally block quits the looper even if stopping the recording throws, so run can
            // reach its cleanup.
            stopMovieRecording();
        } finally {
            Looper.myLooper().quit();
        }
    }

    private void frameAvailable() {
        if (mCameraTexture != null) {
            // Latches the newest camera frame into the external texture. When the surface has been
            // released, the texture is null and this step is skipped.
            mCameraTexture.updateTexImage();
        }
        forceRedraw();
    }

    private void forceRedraw() {
        mOutputSurface.makeCurrent();
        // Renders the latched camera frame into the output surface, using the crop set up in
        // surfaceCreated.
        mOutputSurface.drawImage(false);
        long relPresentationTimeUs = -1;
        // Only while recording with a callback does the frame get a relative timestamp. Otherwise
        // relPresentationTimeUs stays -1, and the encoder step below is skipped.
        if (mVideoDecodeFrameCallback != null && mRecordingStatus) {
            relPresentationTimeUs = getSurfaceTextureTimestamp();
            mOutputSurface.setFrameInfo(relPresentationTimeUs, 0);
            mVideoDecodeFrameCallback.onFrameDecoded(mOutputSurface);
        }
        if (mVideoCameraFilterCallback != null) {
            // The filter callback receives the output pixels and the output size. The buffer is
            // fetched again after the callback, so the display uses what getFrameByteBuffer
            // returns after filtering.
            ByteBuffer pixelBuffer = mOutputSurface.getFrameByteBuffer();
            mVideoCameraFilterCallback.onVideoCameraDataFilterProcess(pixelBuffer, mOutputWidth, mOutputHeight);
        }
        ByteBuffer resultPixelBuffer = mOutputSurface.getFrameByteBuffer();
        // for display.
        mDisplaySurface.makeCurrent();
        // Uploads the pixels into the renderer's texture, draws them and swaps, which shows the
        // frame on the window surface.
        mTextureRender.updateTextureData(resultPixelBuffer, mOutputWidth, mOutputHeight);
        mTextureRender.drawFrame();
        mDisplaySurface.swapBuffers();
        // feed to encoder, only frames with a positive relative timestamp
        if (mRecordingStatus && mEncoder != null && relPresentationTimeUs > 0) {
            // Passes the output surface's presentation time, which setFrameInfo set above,
            // together with a false end-of-stream flag.
            mEncoder.encodeAFrame(false, mOutputSurface.getPresentationTimeUs());
        }
        // Leaves the output context current for the next frame and for any other work that follows
        // on this thread.
        mOutputSurface.makeCurrent();
        GLUtil.checkGlError(TAG, "draw done");
    }

    private void changeFrontBackCamera(int frontOrBackCamera) {
        releaseCamera();
        // A non-negative argument sets the facing directly. A negative one toggles it, for example
        // -1 while on the back camera switches to the front.
        if (frontOrBackCamera >= 0) {
            mCameraFacing = frontOrBackCamera;
        } else {
            if (mCameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                mCameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            } else {
                mCameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
            }
        }
        // Reopens with the stored preview size and fps, which the previous openCamera may have
        // adjusted. startCameraPreview reattaches the existing camera texture, if one exists.
        openCamera(mCameraPreviewWidth, mCameraPreviewHeight, mCameraPreviewFps);
        startCameraPreview();
        if (mCameraResultCallback != null) {
            mCameraResultCallback.OnResultCallback("changeFrontBackCamera");
        }
    }

    private void changeFlashLight() {
        if (mCamera != null) {
            CameraUtil.changeFlashLight(mCamera);
        }
    }

    private void changePreviewZoom(int zoom) {
        if (mCamera != null) {
            CameraUtil.changePreviewZoom(mCamera, zoom);
        }
    }

    private void forceAreaFocus(Rect touchRect) {
        try {
            List<Camera.Area> focusList = new ArrayList<Camera.Area>();
            // 1000 is the highest weight Camera.Area accepts. The rect must already be in the
            // camera's -1000..1000 area coordinates.
            Camera.Area focusArea = new Camera.Area(touchRect, 1000);
            focusList.add(focusArea);

            // The same area is used for focus and metering. Any failure, including a null camera,
            // is caught and logged.
            Camera.Parameters param = mCamera.getParameters();
            param.setFocusAreas(focusList);
            param.setMeteringAreas(focusList);
            mCamera.setParameters(param);
            mCamera.autoFocus(mAutoFocusCallback);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Unable to autofocus");
        }
    }

    /**
     * Starts encoding the output surface into the given file.
     */
    private void startMovieRecording(String outputFile) {
        // Ignored while already recording or while an encoder exists. The shared encoder instance
        // is initialised with the output size, 4000000 as the bit rate and the chosen preview fps.
        if (!mRecordingStatus && mEncoder == null) {
            mEncoder = VideoEncodeHelper.getInstance();
            boolean result = mEncoder.init(outputFile, mOutputSurface, mOutputWidth, mOutputHeight, 4000000, mCameraPreviewFps);
            if (result && mOutputSurface != null) {
                mRecordingStatus = true;
                // If no frame has been latched yet, the start is 0. Because
                // getSurfaceTextureTimestamp requires a start greater than 0, timestamps then stay
                // 0 and redraws skip the encoder.
                mStartPresentationTimeUs = mOutputSurface.getSurfaceTexture().getTimestamp() / 1000;
                mOutputSurface.makeCurrent();
            } else {
                mRecordingStatus = false;
                // On failure the reference is dropped, so a later start message can try again.
                mEncoder = null;
            }
        }
    }

    /**
     * Stops encoding and notifies waiters on mStopRecordObject.
     */
    private void stopMovieRecording() {
        if (mEncoder != null) {
            long relPresentationTimeUs = getSurfaceTextureTimestamp();
            // Sends the end-of-stream flag with the last relative time, which also gives the
            // duration. For example, 3,500,000 us becomes 3500 ms.
            mEncoder.encodeAFrame(true, relPresentationTimeUs);
            if (mVideoDecodeFrameCallback != null) {
                mVideoDecodeFrameCallback.onDecodeFinished();
            }
            mEncoder.release();
            mEncoder = null;
            mRecordDurationMs = relPresentationTimeUs / 1000;
        }
        // Resets to the idle marker even when no encoder existed, so timestamps read 0 until the
        // next start.
        mStartPresentationTimeUs = -1;
        if (mOutputSurface != null) {
            mOutputSurface.makeCurrent();
        }
        synchronized (mStopRecordObject) {
            // The flag is cleared and waiters are woken under the same monitor, so a thread
            // waiting on mStopRecordObject sees false when it wakes.
            mRecordingStatus = false;
            mStopRecordObject.notifyAll();
        }
    }

    public boolean isMovieEncoding() {
        return mRecordingStatus;
    }

    public static class CameraRenderHandler extends Handler {
        private static final int MSG_SURFACE_CREATED = 0;
        private static final int MSG_SURFACE_CHANGED = 1;
        private static final int MSG_SURFACE_DESTROYED = 2;
        private static final int MSG_THREAD_SHUTDOWN = 3;
        private static final int MSG_FRAME_AVAILABLE = 4;
        private static final int MSG_FORCE_REDRAW = 5;
        private static final int MSG_START_MOVIE_RECORDING = 6;
        private static final int MSG_STOP_MOVIE_RECORDING = 7;
        private static final int MSG_CHANGE_FRONTBACK_CAMERA = 8;
        private static final int MSG_CHANGE_FLASH_LIGHT = 9;
        private static final int MSG_CHANGE_PREVIEW_ZOOM = 10;
        private static final int MSG_FORCE_AREAFOCUS = 11;

        /**
         * A weak reference, so this handler and its queued messages do not keep the thread object
         * alive. invalidateHandler clears it, and handleMessage then drops every later message.
         */
        private WeakReference<CameraRenderThread> mWeakRenderThread;

        public CameraRenderHandler(CameraRenderThread rt) {
            mWeakRenderThread = new WeakReference<CameraRenderThread>(rt);
        }

        public void invalidateHandler() {
            mWeakRenderThread.clear();
        }

        public void sendSurfaceCreated(SurfaceHolder surface) {
            sendMessage(obtainMessage(MSG_SURFACE_CREATED, surface));
        }

        public void sendSurfaceChanged(int width, int height) {
            sendMessage(obtainMessage(MSG_SURFACE_CHANGED, width, height));
        }

        public void sendSurfaceDestroyed() {
            sendMessage(obtainMessage(MSG_SURFACE_DESTROYED));
        }

        public void sendThreadShutdown() {
            sendMessage(obtainMessage(MSG_THREAD_SHUTDOWN));
        }

        public void sendFrameAvailable() {
            sendMessage(obtainMessage(MSG_FRAME_AVAILABLE));
        }

        public void sendForceRedraw() {
            sendMessage(obtainMessage(MSG_FORCE_REDRAW));
        }

        public void sendStartMovieRecording(String outputFile) {
            sendMessage(obtainMessage(MSG_START_MOVIE_RECORDING, outputFile));
        }

        public void sendStopMovieRecording() {
            sendMessage(obtainMessage(MSG_STOP_MOVIE_RECORDING));
        }

        public void sendChangeFrontBackCamera(int frontOrBackCamera) {
            Message msg = new Message();
            msg.arg1 = frontOrBackCamera;
            msg.what = CameraRenderHandler.MSG_CHANGE_FRONTBACK_CAMERA;
            sendMessage(msg);
        }

        public void sendChangeFlashLight() {
            sendMessage(obtainMessage(MSG_CHANGE_FLASH_LIGHT));
        }

        public void sendChangePreviewZoom(int zoom) {
            // The zoom level travels in arg1. arg2 is unused.
            sendMessage(obtainMessage(MSG_CHANGE_PREVIEW_ZOOM, zoom, 0));
        }

        public void sendForceAreaFocus(Rect touchRect) {
            sendMessage(obtainMessage(MSG_FORCE_AREAFOCUS, touchRect));
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            CameraRenderThread renderThread = mWeakRenderThread.get();
            if (renderThread == null) {
                return;
            }
            switch (what) {
                case MSG_SURFACE_CREATED:
                    renderThread.surfaceCreated((SurfaceHolder) msg.obj);
                    break;
                case MSG_SURFACE_CHANGED:
                    renderThread.surfaceChanged(msg.arg1, msg.arg2);
                    break;
                case MSG_SURFACE_DESTROYED:
                    renderThread.surfaceDestroyed();
                    break;
                case MSG_THREAD_SHUTDOWN:
                    // Exceptions from shutdown are swallowed here. threadShutdown's finally block
                    // has already quit the looper by then.
                    try {
                        renderThread.threadShutdown();
                    } catch (Exception e) {
                    }
                    break;
                case MSG_FRAME_AVAILABLE:
                    renderThread.frameAvailable();
                    break;
                case MSG_FORCE_REDRAW:
                    renderThread.forceRedraw();
                    break;
                case MSG_START_MOVIE_RECORDING:
                    renderThread.startMovieRecording((String) msg.obj);
                    break;
                case MSG_STOP_MOVIE_RECORDING:
                    renderThread.stopMovieRecording();
                    break;
                case MSG_CHANGE_FRONTBACK_CAMERA:
                    renderThread.changeFrontBackCamera(msg.arg1);
                    break;
                case MSG_CHANGE_FLASH_LIGHT:
                    renderThread.changeFlashLight();
                    break;
                case MSG_CHANGE_PREVIEW_ZOOM:
                    renderThread.changePreviewZoom(msg.arg1);
                    break;
                case MSG_FORCE_AREAFOCUS:
                    renderThread.forceAreaFocus((Rect) msg.obj);
                    break;
                default:
                    // Unknown message codes throw on the render thread.
                    throw new RuntimeException("unknown message " + what);
            }
        }
    }
}

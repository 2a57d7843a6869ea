package com.yy.shortvideo.mediacodec.camera;

import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.SurfaceHolder;

import com.yy.shortvideo.callback.VideoCameraFilterCallback;
import com.yy.shortvideo.callback.VideoDecodeFrameCallback;
import com.yy.shortvideo.mediacodec.opengl.InputSurface;
import com.yy.shortvideo.mediacodec.opengl.OutputSurface;
import com.yy.shortvideo.mediacodec.opengl.Texture2DRender;
import com.yy.shortvideo.utils.CameraUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * CameraRenderThread's preview without its Handler, for CameraView: init opens the camera and
 * builds the GL surfaces on the calling thread, processCamera draws each camera frame (square
 * crop, decode and filter callbacks, display) on that thread until stopCameraPreview, and release
 * frees everything.
 */
public class CameraHelper {
    private Camera mCamera = null;
    private InputSurface mDisplaySurface = null;
    private OutputSurface mOutputSurface = null;
    private Texture2DRender mTextureRender = null;
    private float[] mProjectionMatrix = new float[16];
    private int mOutputWidth;
    private int mOutputHeight;
    private VideoDecodeFrameCallback mVideoDecodeFrameCallback;
    private VideoCameraFilterCallback mVideoCameraFilterCallback;
    private volatile boolean mStopped = false;

    public boolean init(SurfaceHolder holder, int previewWidth, int previewHeight, int previewFps,
                        int outputWidth, int outputHeight, VideoDecodeFrameCallback videoDecodeFrameCallback,
                        VideoCameraFilterCallback videoCameraFilterCallback) throws IOException {
        mOutputWidth = outputWidth;
        mOutputHeight = outputHeight;
        mVideoDecodeFrameCallback = videoDecodeFrameCallback;
        mVideoCameraFilterCallback = videoCameraFilterCallback;
        mCamera = Camera.open();
        if (mCamera == null || holder == null) {
            return false;
        }
        Camera.Parameters parms = mCamera.getParameters();
        CameraUtil.choosePreviewSize(parms, previewWidth, previewHeight);
        CameraUtil.chooseFixedPreviewFps(parms, previewFps);
        mCamera.setParameters(parms);
        Camera.Size size = parms.getPreviewSize();

        mDisplaySurface = new InputSurface(holder);
        mDisplaySurface.makeCurrent();
        GLES20.glViewport(0, 0, outputWidth, outputHeight);
        Matrix.orthoM(mProjectionMatrix, 0, -outputWidth / 2, outputWidth / 2, -outputHeight / 2, outputHeight / 2, -1, 1);
        mTextureRender = new Texture2DRender(mProjectionMatrix);
        mTextureRender.setFrameSize(outputWidth, outputHeight);

        // The preview is turned upright, so its width runs down the frame (as in CameraRenderThread).
        mOutputSurface = new OutputSurface(outputWidth, outputHeight);
        mOutputSurface.makeCurrent();
        mOutputSurface.updateRotateForCamera(true);
        int side = Math.min(size.width, size.height);
        mOutputSurface.setCropRect((size.height - side) / 2, (size.width - side) / 2, side, side,
                size.height, size.width);
        mOutputSurface.setFrameSize(outputWidth, outputHeight);
        mCamera.setPreviewTexture(mOutputSurface.getSurfaceTexture());
        mCamera.startPreview();
        return true;
    }

    /**
     * Blocks, drawing each new camera image, until stopCameraPreview().
     */
    public void processCamera() {
        while (!mStopped) {
            mOutputSurface.awaitNewImage();
            if (mStopped) {
                break;
            }
            mOutputSurface.drawImage(false);
            if (mVideoDecodeFrameCallback != null) {
                mOutputSurface.setFrameInfo(mOutputSurface.getSurfaceTexture().getTimestamp() / 1000, 0);
                mVideoDecodeFrameCallback.onFrameDecoded(mOutputSurface);
            }
            if (mVideoCameraFilterCallback != null) {
                mVideoCameraFilterCallback.onVideoCameraDataFilterProcess(mOutputSurface.getFrameByteBuffer(),
                        mOutputWidth, mOutputHeight);
            }
            ByteBuffer frame = mOutputSurface.getFrameByteBuffer();
            mDisplaySurface.makeCurrent();
            mTextureRender.updateTextureData(frame, mOutputWidth, mOutputHeight);
            mTextureRender.drawFrame();
            mDisplaySurface.swapBuffers();
            mOutputSurface.makeCurrent();
        }
    }

    /**
     * May be called from any thread.
     */
    public void stopCameraPreview() {
        mStopped = true;
        OutputSurface outputSurface = mOutputSurface;
        if (outputSurface != null) {
            outputSurface.terminate();
        }
    }

    public void release() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        if (mOutputSurface != null) {
            mOutputSurface.makeCurrent();
            if (mVideoCameraFilterCallback != null) {
                mVideoCameraFilterCallback.onVideoCameraFilterFinished();
            }
            mOutputSurface.release();
            mOutputSurface = null;
        }
        if (mDisplaySurface != null) {
            mDisplaySurface.makeCurrent();
            if (mTextureRender != null) {
                mTextureRender.release();
                mTextureRender = null;
            }
            mDisplaySurface.release();
            mDisplaySurface = null;
        }
    }
}

package com.yy.shortvideo.mediacodec.opengl;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import com.yy.shortvideo.utils.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * An off-screen EGL pbuffer of the frame size with an OES texture, and the SurfaceTexture and
 * Surface on it that a camera or decoder feeds. drawImage draws the latest image into the pbuffer
 * (cropped, rotated, scaled); getFrameByteBuffer reads it back. Build it on the thread that draws.
 */
public class OutputSurface extends InputSurface implements SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "OutputSurface";
    private static final long FRAME_TIMEOUT_MS = 500;

    private static final FloatBuffer RECTANGLE_VERTEXS = GLUtil.createFloatBuffer(new float[]{
            -0.5f, -0.5f, 0.0f,
            0.5f, -0.5f, 0.0f,
            -0.5f, 0.5f, 0.0f,
            0.5f, 0.5f, 0.0f,
    });

    private final int mWidth;
    private final int mHeight;
    private int mFrameWidth;
    private int mFrameHeight;
    private int mTextureId;
    private int mProgram;
    private int maPositionLoc;
    private int maTexCoordLoc;
    private int muMVPMatrixLoc;
    private int muSTMatrixLoc;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;

    private FloatBuffer mTexCoords = GLUtil.createFloatBuffer(new float[]{0, 0, 1, 0, 0, 1, 1, 1});
    private float[] mProjectionMatrix = new float[16];
    private float[] mMVPMatrix = new float[16];
    private float[] mSTMatrix = new float[16];
    private float[] mTexMatrix = new float[16];
    private boolean mRotate = false;
    private boolean mMatrixDirty = true;

    private final Object mFrameSyncObject = new Object();
    private boolean mFrameAvailable = false;
    private volatile boolean mTerminated = false;

    private long mPresentationTimeUs = 0;
    private ByteBuffer mPixelBuffer;

    public OutputSurface(int width, int height) {
        mWidth = width;
        mHeight = height;
        mFrameWidth = width;
        mFrameHeight = height;
        EGLConfig config = eglSetup(false);
        mEGLSurface = EGL14.eglCreatePbufferSurface(mEGLDisplay, config,
                new int[]{EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);
        checkEglError("eglCreatePbufferSurface");
        makeCurrent();

        mProgram = GLUtil.createProgram(GLShaders.VERTEX_ST_SHADER, GLShaders.FRAGMENT_OES_SHADER);
        maPositionLoc = GLUtil.getShaderAttributeLocation(mProgram, "aPosition");
        maTexCoordLoc = GLUtil.getShaderAttributeLocation(mProgram, "aTexCoord");
        muMVPMatrixLoc = GLUtil.getShaderUniformLocation(mProgram, "uMVPMatrix");
        muSTMatrixLoc = GLUtil.getShaderUniformLocation(mProgram, "uSTMatrix");

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mTextureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtil.checkGlError(TAG, "OES texture");

        mSurfaceTexture = new SurfaceTexture(mTextureId);
        mSurfaceTexture.setOnFrameAvailableListener(this);
        mSurface = new Surface(mSurfaceTexture);
        Matrix.setIdentityM(mSTMatrix, 0);
        Matrix.orthoM(mProjectionMatrix, 0, -width / 2, width / 2, -height / 2, height / 2, -1, 1);
        mPixelBuffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
    }

    @Override
    public void release() {
        GLUtil.destroyProgram(mProgram);
        GLUtil.destroyTexture(mTextureId);
        mSurface.release();
        mSurfaceTexture.release();
        super.release();
    }

    public SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    public Surface getSurface() {
        return mSurface;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (mFrameSyncObject) {
            mFrameAvailable = true;
            mFrameSyncObject.notifyAll();
        }
    }

    /**
     * Waits for the next image (at most FRAME_TIMEOUT_MS, or until terminate()) and latches it.
     */
    public void awaitNewImage() {
        synchronized (mFrameSyncObject) {
            long deadline = System.currentTimeMillis() + FRAME_TIMEOUT_MS;
            long left;
            while (!mFrameAvailable && !mTerminated
                    && (left = deadline - System.currentTimeMillis()) > 0) {
                try {
                    mFrameSyncObject.wait(left);
                } catch (InterruptedException ie) {
                    break;
                }
            }
            if (!mFrameAvailable) {
                Log.w(TAG, "no new image");
            }
            mFrameAvailable = false;
        }
        if (mTerminated) {
            return;
        }
        mSurfaceTexture.updateTexImage();
        mSurfaceTexture.getTransformMatrix(mSTMatrix);
    }

    public void terminate() {
        synchronized (mFrameSyncObject) {
            mTerminated = true;
            mFrameSyncObject.notifyAll();
        }
    }

    public void updateRotateForCamera(boolean rotate) {
        mRotate = rotate;
    }

    /**
     * The crop rectangle in pixels of the input as drawn (after the rotation), rows top-down.
     */
    public void setCropRect(int left, int top, int cropWidth, int cropHeight, int inWidth, int inHeight) {
        float s0 = (float) left / inWidth;
        float s1 = (float) (left + cropWidth) / inWidth;
        float t0 = 1f - (float) (top + cropHeight) / inHeight;
        float t1 = 1f - (float) top / inHeight;
        mTexCoords = GLUtil.createFloatBuffer(new float[]{s0, t0, s1, t0, s0, t1, s1, t1});
    }

    public void setFrameSize(int width, int height) {
        mFrameWidth = width;
        mFrameHeight = height;
        mMatrixDirty = true;
    }

    public void drawImage(boolean invert) {
        if (mMatrixDirty) {
            GLUtil.scaleToFrame(mMVPMatrix, mProjectionMatrix, mFrameWidth, mFrameHeight);
            mMatrixDirty = false;
        }
        float[] mvp = mMVPMatrix.clone();
        if (invert) {
            Matrix.scaleM(mvp, 0, 1, -1, 1);
        }
        // The crop is given in the rotated picture: the rotation turns it back into the texture's.
        Matrix.setIdentityM(mTexMatrix, 0);
        if (mRotate) {
            Matrix.translateM(mTexMatrix, 0, 0.5f, 0.5f, 0);
            Matrix.rotateM(mTexMatrix, 0, 90, 0, 0, 1);
            Matrix.translateM(mTexMatrix, 0, -0.5f, -0.5f, 0);
        }
        float[] st = new float[16];
        Matrix.multiplyMM(st, 0, mSTMatrix, 0, mTexMatrix, 0);

        GLES20.glViewport(0, 0, mWidth, mHeight);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
        GLES20.glUniformMatrix4fv(muMVPMatrixLoc, 1, false, mvp, 0);
        GLES20.glUniformMatrix4fv(muSTMatrixLoc, 1, false, st, 0);
        GLES20.glEnableVertexAttribArray(maPositionLoc);
        GLES20.glVertexAttribPointer(maPositionLoc, 3, GLES20.GL_FLOAT, false, 12, RECTANGLE_VERTEXS);
        GLES20.glEnableVertexAttribArray(maTexCoordLoc);
        GLES20.glVertexAttribPointer(maTexCoordLoc, 2, GLES20.GL_FLOAT, false, 8, mTexCoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLUtil.checkGlError(TAG, "drawImage");
        GLES20.glDisableVertexAttribArray(maPositionLoc);
        GLES20.glDisableVertexAttribArray(maTexCoordLoc);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glUseProgram(0);
    }

    public void setFrameInfo(long presentationTimeUs, int frameNo) {
        mPresentationTimeUs = presentationTimeUs;
    }

    public long getPresentationTimeUs() {
        return mPresentationTimeUs;
    }

    /**
     * The pbuffer's pixels as glReadPixels gives them: RGBA, rows bottom-up, in one reused buffer.
     */
    public ByteBuffer getFrameByteBuffer() {
        mPixelBuffer.rewind();
        GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mPixelBuffer);
        mPixelBuffer.rewind();
        return mPixelBuffer;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public float[] getProjectionMatrix() {
        return mProjectionMatrix;
    }

    /**
     * A new Bitmap of the frame, rows top-down.
     */
    public Bitmap getFrameBmp() {
        Bitmap bottomUp = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        bottomUp.copyPixelsFromBuffer(getFrameByteBuffer());
        android.graphics.Matrix flip = new android.graphics.Matrix();
        flip.preScale(1, -1);
        Bitmap bmp = Bitmap.createBitmap(bottomUp, 0, 0, mWidth, mHeight, flip, false);
        bottomUp.recycle();
        return bmp;
    }
}

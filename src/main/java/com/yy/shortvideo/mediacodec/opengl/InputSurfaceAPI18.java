package com.yy.shortvideo.mediacodec.opengl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLExt;
import android.view.Surface;

/**
 * A recordable EGL window surface on an encoder's input Surface; each swap hands the drawn frame
 * to the encoder with the presentation time set before it.
 */
public class InputSurfaceAPI18 extends InputSurface {
    private Surface mSurface;

    /**
     * A null Surface (the encoder gave none) fails here.
     */
    public InputSurfaceAPI18(Surface surface) {
        if (surface == null) {
            throw new NullPointerException("no encoder input surface");
        }
        mSurface = surface;
        EGLConfig config = eglSetup(true);
        mEGLSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, config, surface,
                new int[]{EGL14.EGL_NONE}, 0);
        checkEglError("eglCreateWindowSurface");
    }

    public void setPresentationTime(long nsecs) {
        EGLExt.eglPresentationTimeANDROID(mEGLDisplay, mEGLSurface, nsecs);
    }

    @Override
    public void release() {
        super.release();
        mSurface.release();
    }
}

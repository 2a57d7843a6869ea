/*
 * Keeps the latest RGBA frame and its size, and hands them to the inherited drawFrame overload on
 * each drawFrame() call, asking for a new texture only when the size changed. The projection and
 * flip setters only set mShouldUpdateMatrix; the matrix itself is built in
 * updateMvpMatrixProjection, which mirrors the quad after the parent's setup.
 */
package com.yy.shortvideo.mediacodec.opengl;

import android.opengl.Matrix;

import java.nio.ByteBuffer;

/**
 * Draws an RGBA frame as a textured quad of the frame size: Rgba2YuvRender's quad and matrices
 * with the plain texture shader, the upload given apart from the draw. Needs a current GL context.
 */
public class Texture2DRender extends Rgba2YuvRender {
    /**
     * Kept by reference, not copied, so the buffer must still hold the frame when drawFrame()
     * runs.
     */
    private ByteBuffer mFrame = null;
    private int mTextureWidth = 0;
    private int mTextureHeight = 0;
    private boolean mNewTexture = false;
    private boolean mFlip = false;

    public Texture2DRender(float[] projection) {
        super(projection, GLShaders.FRAGMENT_TEXTURE_SHADER);
    }

    public void updateProjectionMatrix(float[] projection) {
        mProjectionMatrix = projection;
        mShouldUpdateMatrix = true;
    }

    /**
     * The frame is uploaded by the next drawFrame().
     */
    public void updateTextureData(ByteBuffer frame, int width, int height) {
        // The |= keeps a pending size change through several updates before one draw: 640x480,
        // then 720x1280, then 720x1280 again still passes true to the next draw.
        mNewTexture |= width != mTextureWidth || height != mTextureHeight;
        mFrame = frame;
        mTextureWidth = width;
        mTextureHeight = height;
    }

    public void drawFrame() {
        if (mFrame != null) {
            drawFrame(mFrame, mTextureWidth, mTextureHeight, mNewTexture);
            mNewTexture = false;
        }
    }

    /**
     * The native FFmpeg encoder reads the framebuffer with glReadPixels, whose rows run bottom-up:
     * drawing upside down gives it the rows top-down.
     */
    public void setForFFMpegEncode(boolean flip) {
        mFlip = flip;
        mShouldUpdateMatrix = true;
    }

    /**
     * Rgba2YuvRender's texture coordinates run right to left: the quad is mirrored back, so the
     * frame is drawn as it is (and upside down for the FFmpeg encoder).
     */
    @Override
    public void updateMvpMatrixProjection() {
        super.updateMvpMatrixProjection();
        Matrix.scaleM(mMVPMatrix, 0, -1, mFlip ? -1 : 1, 1);
    }
}

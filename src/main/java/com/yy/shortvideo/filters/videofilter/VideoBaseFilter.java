/*
 * Each drawFrame call uploads the caller's RGBA bytes into the filter's single texture, rebuilds
 * the MVP matrix only when the projection or frame size changed, and draws a four-vertex strip.
 * The matrix and texture-size fields carry state from frame to frame, so repeated frames of the
 * same size skip that work.
 */
package com.yy.shortvideo.filters.videofilter;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.yy.shortvideo.mediacodec.opengl.GLUtil;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * A video filter: a GL program that draws an RGBA frame, uploaded to a texture on unit 0, as a
 * quad of the frame size into the current framebuffer. Life cycle: init() (program, then onInit
 * and onInitialized), initProjection/updateFrameSize/drawFrame per frame, destroy(). Subclasses
 * give their shaders (names: aPosition, aTexCoord, uMVPMatrix, uSTMatrix, vTexCoord, sTexture)
 * and set their own uniforms in onDrawFramePre.
 */
public class VideoBaseFilter {
    private static final String TAG = "VideoBaseFilter";

    /**
     * A unit square centred on the origin, three floats per vertex, in strip order bottom-left,
     * bottom-right, top-left, top-right.
     */
    private static final FloatBuffer RECTANGLE_VERTEXS = GLUtil.createFloatBuffer(new float[]{
            -0.5f, -0.5f, 0.0f,
            0.5f, -0.5f, 0.0f,
            -0.5f, 0.5f, 0.0f,
            0.5f, 0.5f, 0.0f,
    });
    /**
     * Matched vertex for vertex, so the first row of uploaded data, at t = 0, lands on the quad's
     * bottom edge.
     */
    private static final FloatBuffer RECTANGLE_TEX_COORDS = GLUtil.createFloatBuffer(new float[]{
            0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f});

    private final String mVertexShader;
    private final String mFragmentShader;
    /**
     * 0 means no program; init sets it and onDestroy clears it.
     */
    private int mProgram = 0;
    private int mTextureId = 0;
    private int maPositionLoc;
    private int maTexCoordLoc;
    private int muMVPMatrixLoc;
    private int muSTMatrixLoc;
    private int muTextureLoc;

    private float[] mProjectionMatrix = new float[16];
    private float[] mMVPMatrix = new float[16];
    private float[] mSTMatrix = new float[16];
    private int mProjectionWidth, mProjectionHeight;
    private int mFrameWidth, mFrameHeight;
    /**
     * Size of the last upload; drawFrame compares against it to tell whether the texture size
     * changed.
     */
    private int mTextureWidth, mTextureHeight;
    /**
     * Starts true so the first drawFrame builds mMVPMatrix even if neither size ever changed from
     * 0.
     */
    private boolean mMatrixDirty = true;

    public VideoBaseFilter(boolean isOESScene, String vertexShader, String fragmentShader) {
        mVertexShader = vertexShader;
        mFragmentShader = fragmentShader;
    }

    /**
     * Needs a current GL context.
     */
    public void init() {
        mProgram = GLUtil.createProgram(mVertexShader, mFragmentShader);
        onInit();
        onInitialized();
    }

    public void onInit() {
        maPositionLoc = GLUtil.getShaderAttributeLocation(mProgram, "aPosition");
        maTexCoordLoc = GLUtil.getShaderAttributeLocation(mProgram, "aTexCoord");
        muMVPMatrixLoc = GLUtil.getShaderUniformLocation(mProgram, "uMVPMatrix");
        muSTMatrixLoc = GLUtil.getShaderUniformLocation(mProgram, "uSTMatrix");
        muTextureLoc = GLUtil.getShaderUniformLocation(mProgram, "sTexture");
        // The frame texture lives on unit 0, which drawFrame activates again before every upload.
        mTextureId = GLUtil.createTextureImages(1, GLES20.GL_TEXTURE0)[0];
        // The texture transform stays identity, so the frame is sampled exactly as uploaded.
        Matrix.setIdentityM(mSTMatrix, 0);
    }

    public void onInitialized() {
    }

    public void destroy() {
        onDestroy();
    }

    public void onDestroy() {
        // Zeroing the recorded texture size makes the first drawFrame after a later init count as
        // a new size.
        GLUtil.destroyTexture(mTextureId);
        GLUtil.destroyProgram(mProgram);
        mTextureId = 0;
        mProgram = 0;
        mTextureWidth = 0;
        mTextureHeight = 0;
    }

    /**
     * Runs with the program in use and the frame bound, just before the draw.
     */
    protected void onDrawFramePre() {
    }

    public int getProgram() {
        return mProgram;
    }

    /**
     * An orthographic projection of w x h centred on the origin; cheap when unchanged.
     */
    public void initProjection(int width, int height) {
        if (width != mProjectionWidth || height != mProjectionHeight) {
            mProjectionWidth = width;
            mProjectionHeight = height;
            // Halves use integer division: 480 x 270 gives left -240, right 240, bottom -135, top
            // 135, and an odd width such as 481 also gives -240..240.
            Matrix.orthoM(mProjectionMatrix, 0, -width / 2, width / 2, -height / 2, height / 2, -1, 1);
            mMatrixDirty = true;
        }
    }

    public void updateFrameSize(int width, int height) {
        if (width != mFrameWidth || height != mFrameHeight) {
            mFrameWidth = width;
            mFrameHeight = height;
            mMatrixDirty = true;
        }
    }

    public void drawFrame(ByteBuffer frame, int width, int height) {
        // Rebuilt only after initProjection or updateFrameSize saw a change, so an unchanged frame
        // just reuploads the stored matrix.
        if (mMatrixDirty) {
            GLUtil.scaleToFrame(mMVPMatrix, mProjectionMatrix, mFrameWidth, mFrameHeight);
            mMatrixDirty = false;
        }
        // Computed before the fields are overwritten; GLUtil.updateTextureData receives it to know
        // whether this upload's size differs from the previous one.
        boolean newSize = width != mTextureWidth || height != mTextureHeight;
        mTextureWidth = width;
        mTextureHeight = height;

        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLUtil.updateTextureData(newSize, mTextureId, width, height, GLES20.GL_RGBA, frame);
        GLES20.glUniform1i(muTextureLoc, 0);
        GLES20.glUniformMatrix4fv(muMVPMatrixLoc, 1, false, mMVPMatrix, 0);
        GLES20.glUniformMatrix4fv(muSTMatrixLoc, 1, false, mSTMatrix, 0);
        GLES20.glEnableVertexAttribArray(maPositionLoc);
        // Stride 12 is three 4-byte floats per vertex; the 8 below is two.
        GLES20.glVertexAttribPointer(maPositionLoc, 3, GLES20.GL_FLOAT, false, 12, RECTANGLE_VERTEXS);
        GLES20.glEnableVertexAttribArray(maTexCoordLoc);
        GLES20.glVertexAttribPointer(maTexCoordLoc, 2, GLES20.GL_FLOAT, false, 8, RECTANGLE_TEX_COORDS);
        // Runs after the defaults above are set, so a subclass's uniforms and extra texture
        // bindings are in place for the draw.
        onDrawFramePre();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLUtil.checkGlError(TAG, "drawFrame");
        GLES20.glDisableVertexAttribArray(maPositionLoc);
        GLES20.glDisableVertexAttribArray(maTexCoordLoc);
        // Leaves unit 0 active with no 2D texture bound and no program in use; textures a subclass
        // bound on other units stay bound.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }
}

/*
 * Extends the base video filter so that each draw also samples a second 2D texture on texture unit
 * 1, next to the main input. onInit creates that texture and looks up the handles for its
 * coordinate attribute, transform matrix and sampler. setBitmap fills the texture with pixels, and
 * setTexture2Coordinate supplies its per-vertex coordinates. onDrawFramePre then binds all of it
 * for every frame, after the base class has done its own per-frame setup.
 */
package com.yy.shortvideo.filters.videofilter;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.yy.shortvideo.mediacodec.opengl.GLUtil;

import java.nio.FloatBuffer;

public class VideoTwoTexBaseFilter extends VideoBaseFilter {
    // 可自定义运算效果
    @SuppressWarnings("unused")
    public static final String TWO_TEX_FRAGMENT_OES_SHADER =
            "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\n" +
                    "varying vec2 vTexCoord;\n" +
                    "varying vec2 vTexCoord2;\n" +
                    "uniform samplerExternalOES sTexture;\n" +
                    "uniform sampler2D sTexture2;\n" +
                    "void main() {\n" +
                    "   vec4 textureColor = texture2D(sTexture, vTexCoord.st);\n" +
                    "   vec4 textureColor2 = texture2D(sTexture2, vTexCoord2.st);\n" +
                    "   gl_FragColor = vec4(textureColor.rgb - textureColor2.rgb, textureColor.a);\n" +
                    " }";

    // 可自定义运算效果
    @SuppressWarnings("unused")
    public static final String TWO_TEX_FRAGMENT_SHADER =
            "precision mediump float;\n" + "varying vec2 vTexCoord;\n"
                    + "varying vec2 vTexCoord2;\n"
                    + "uniform sampler2D sTexture;\n"
                    + "uniform sampler2D sTexture2;\n"
                    + "void main() {\n"
                    + "   vec4 textureColor = texture2D(sTexture, vTexCoord.st);\n"
                    + "   vec4 textureColor2 = texture2D(sTexture2, vTexCoord2.st);\n"
                    + "   gl_FragColor = vec4(textureColor.rgb - textureColor2.rgb, textureColor.a);\n"
                    + " }";


    /**
     * Each coordinate set gets its own matrix and only .xy reaches the fragment shader; uSTMatrix2
     * is fed from mSTMatrix2.
     */
    protected static final String TWO_TEX_VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" + "uniform mat4 uSTMatrix;\n"
                    + "uniform mat4 uSTMatrix2;\n" + "attribute vec4 aPosition;\n"
                    + "attribute vec4 aTexCoord;\n" + "attribute vec4 aTexCoord2;\n"
                    + "varying vec2 vTexCoord;\n" + "varying vec2 vTexCoord2;\n" + "void main() {\n"
                    + "    gl_Position = uMVPMatrix * aPosition;\n"
                    + "    vTexCoord = (uSTMatrix * aTexCoord).xy;\n"
                    + "    vTexCoord2 = (uSTMatrix2 * aTexCoord2).xy;\n" + "}\n";

    /**
     * Stay -1 until onInit has looked the names up in the linked program.
     */
    private int muSTMatrix2Handle = -1, maTexCoord2Handle = -1;
    /**
     * -1 means no texture exists; setBitmap skips the upload and onDestroy skips the delete in
     * that state.
     */
    private int mTexture2Id = -1;
    private int muTexture2Loc = -1;
    /**
     * Set to identity in onInit and not changed anywhere shown, so the second coordinates reach
     * the shader as given.
     */
    private float[] mSTMatrix2 = new float[16];
    /**
     * Null until setTexture2Coordinate is called, so it must be set before the first draw, which
     * reads it as the attribute pointer.
     */
    private FloatBuffer mTexture2CoordBuffer = null;

    /**
     * onInit looks up aTexCoord2, uSTMatrix2 and sTexture2 by name, so custom shaders must use
     * those names.
     */
    public VideoTwoTexBaseFilter(boolean isOESScene, String vertexShader, String fragmentShader) {
        super(isOESScene, vertexShader, fragmentShader);
    }

    public VideoTwoTexBaseFilter(boolean isOESScene) {
        // The fragment shader follows the scene type: samplerExternalOES for OES input, sampler2D
        // otherwise; the second texture is a 2D texture either way. Both output the first color
        // minus the second and keep the first alpha.
        this(isOESScene, TWO_TEX_VERTEX_SHADER,
                isOESScene ? TWO_TEX_FRAGMENT_OES_SHADER : TWO_TEX_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        Matrix.setIdentityM(mSTMatrix2, 0);
        // Runs after super.onInit(), which provides the program that getProgram() returns; creates
        // one texture, tied to unit 1.
        final int[] textures = GLUtil.createTextureImages(1, GLES20.GL_TEXTURE1);
        mTexture2Id = textures[0];
        maTexCoord2Handle = GLUtil.getShaderAttributeLocation(getProgram(),
                "aTexCoord2");
        muSTMatrix2Handle = GLUtil.getShaderUniformLocation(getProgram(),
                "uSTMatrix2");
        muTexture2Loc = GLUtil.getShaderUniformLocation(getProgram(), "sTexture2");
        GLES20.glEnableVertexAttribArray(maTexCoord2Handle);
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
    }

    @Override
    public void onDestroy() {
        // Resetting the id to -1 keeps a second destroy from deleting again and makes later
        // setBitmap calls do nothing.
        super.onDestroy();
        if (mTexture2Id != -1) {
            GLUtil.destroyTexture(mTexture2Id);
        }
        mTexture2Id = -1;
    }

    @Override
    protected void onDrawFramePre() {
        super.onDrawFramePre();
        // Enabled on every frame, not only in onInit, so the attribute is active for this draw
        // whatever other draws left set.
        GLES20.glEnableVertexAttribArray(maTexCoord2Handle);

        // Unit 1 matches the unit the texture was created on and the value 1 given to the
        // sTexture2 sampler next.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture2Id);
        GLES20.glUniform1i(muTexture2Loc, 1);

        GLES20.glUniformMatrix4fv(muSTMatrix2Handle, 1, false, mSTMatrix2, 0);

        // Two floats per vertex, tightly packed (stride 0), read from the buffer's current
        // position; for a quad that means eight floats as x,y pairs.
        GLES20.glVertexAttribPointer(maTexCoord2Handle, 2, GLES20.GL_FLOAT, false, 0,
                mTexture2CoordBuffer);
    }

    /**
     * Needs the GL context current on the calling thread; each call replaces level 0 of the
     * texture with the bitmap's own size and format, and a null bitmap or a call before onInit
     * changes nothing.
     */
    public void setBitmap(Bitmap bitmap) {
        if (null != bitmap && bitmap.isRecycled())
        { // 判断给出的位图是否已经被回收
            return; // 回收后不做向OpenGL绘制纹理的操作
        }
        if (mTexture2Id != -1  && bitmap != null && !bitmap.isRecycled()) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture2Id);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        }
    }

    public void setTexture2Coordinate(float[] texture2Coordinate) {
        // Rewound to 0 because the attribute pointer starts reading at the buffer's position.
        mTexture2CoordBuffer = GLUtil.createFloatBuffer(texture2Coordinate);
        mTexture2CoordBuffer.position(0);
    }

    public void setTexture2Coordinate(FloatBuffer texture2Coordinate) {
        // Kept as given, with no rewind, so the caller's current position is where drawing starts
        // reading.
        mTexture2CoordBuffer = texture2Coordinate;
    }

    public int getTexture2Id() {
        return mTexture2Id;
    }

    public int getUSTMatrix2Handle() {
        return muSTMatrix2Handle;
    }

    public int getATexCoord2Handle() {
        return maTexCoord2Handle;
    }

    public int getUTexture2Loc() {
        return muTexture2Loc;
    }

}

package com.yy.shortvideo.mediacodec.opengl;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.yy.shortvideo.utils.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * GLES 2.0 helpers shared by the renderers and filters. Errors are logged, never thrown, because
 * they run on the render threads every frame.
 */
public class GLUtil {
    private static final String TAG = "GLUtil";

    /**
     * Makes no GL call, so static initialisers may use it.
     */
    public static FloatBuffer createFloatBuffer(float[] coords) {
        FloatBuffer fb = ByteBuffer.allocateDirect(coords.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(coords);
        fb.position(0);
        return fb;
    }

    /**
     * mvp = projection x the unit quad scaled to width x height.
     */
    public static void scaleToFrame(float[] mvp, float[] projection, int width, int height) {
        float[] model = new float[16];
        Matrix.setIdentityM(model, 0);
        Matrix.scaleM(model, 0, width, height, 1);
        Matrix.multiplyMM(mvp, 0, projection, 0, model, 0);
    }

    /**
     * Returns 0 when a shader does not compile or the program does not link.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (vertexShader == 0 || fragmentShader == 0) {
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // The shaders are freed with the program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e(TAG, "Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    public static int getShaderAttributeLocation(int program, String name) {
        int location = GLES20.glGetAttribLocation(program, name);
        if (location < 0) {
            Log.e(TAG, "Could not get attribute location for " + name);
        }
        return location;
    }

    public static int getShaderUniformLocation(int program, String name) {
        int location = GLES20.glGetUniformLocation(program, name);
        if (location < 0) {
            Log.e(TAG, "Could not get uniform location for " + name);
        }
        return location;
    }

    public static int[] createTextureImages(int count) {
        int[] textures = new int[count];
        GLES20.glGenTextures(count, textures, 0);
        for (int texture : textures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        checkGlError(TAG, "createTextureImages");
        return textures;
    }

    public static int[] createTextureImages(int count, int textureUnit) {
        GLES20.glActiveTexture(textureUnit);
        return createTextureImages(count);
    }

    public static void destroyTexture(int texture) {
        GLES20.glDeleteTextures(1, new int[]{texture}, 0);
    }

    public static void destroyProgram(int program) {
        GLES20.glDeleteProgram(program);
    }

    public static void checkGlError(String tag, String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(tag, op + ": glError 0x" + Integer.toHexString(error));
        }
    }

    /**
     * Binds the texture itself. A new size allocates the image, otherwise the pixels are replaced.
     */
    public static void updateTextureData(boolean newSize, int texture, int width, int height,
                                         int format, ByteBuffer data) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        if (newSize) {
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, format,
                    GLES20.GL_UNSIGNED_BYTE, data);
        } else {
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height, format,
                    GLES20.GL_UNSIGNED_BYTE, data);
        }
        checkGlError(TAG, "updateTextureData");
    }
}

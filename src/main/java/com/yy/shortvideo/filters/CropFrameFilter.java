/*
 * Crops a rectangle out of an RGBA frame and stretches it over the whole output surface with
 * OpenGL ES 2.0. A single shared instance comes from getInstance. initOnce must succeed first: it
 * reads the output size and projection from the surface, turns the crop rect into texture
 * coordinates, and builds the shader program and texture. drawFrame then uploads the surface's
 * frame bytes into that texture on each call and draws a rotated, scaled unit quad whose corners
 * sample the crop rect. release frees the GL objects and drops the instance, so the next
 * getInstance starts fresh and initOnce runs again.
 */
package com.yy.shortvideo.filters;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.yy.shortvideo.mediacodec.opengl.GLUtil;
import com.yy.shortvideo.mediacodec.opengl.OutputSurface;
import com.yy.shortvideo.utils.Log;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * 使用OpengLES实现图像裁剪
 */
public class CropFrameFilter {

	// Used for logging
	private static final String TAG = "CropFrameFilter";

	// 顶点坐标
	private static final float[] RECTANGLE_VERTEX_COORDS = {
            -0.5f, -0.5f, 0.0f,
            0.5f, -0.5f, 0.0f,
            -0.5f, 0.5f, 0.0f,
            0.5f, 0.5f, 0.0f
	};
	/**
	 * Unit square centred on the origin, drawn as a triangle strip; drawFrame scales it to the
	 * output size in pixels.
	 */
	private static final FloatBuffer RECTANGLE_VERTEXS = GLUtil.createFloatBuffer(RECTANGLE_VERTEX_COORDS);

	// singleton instance
	private static CropFrameFilter instance = null;
	/**
	 * Lock guarding creation and release of the instance and the one-time setup in initOnce.
	 */
	private static Object mSyncObj = new Object();

	/**
	 * Null until initOnce succeeds, so non-null marks the filter as set up; drawFrame reads its
	 * texture coordinates without a null check.
	 */
	private CropFrameInfo mCropFrameInfo = null;

	// MVP matrix 最终的OpenGL视图转换矩阵
	private float[] mMVPMatrix = new float[16];
	// Model matrix 模型转换矩阵
	private float[] mModelMatrix = new float[16];
	// projection matrix 世界空间到投影空间的转换矩阵
	private float[] mProjectionMatrix = new float[16];

	// 视频纹理宽度
	private int mTexWidth = 0;
	// 视频纹理高度
	private int mTexHeight = 0;

	// 旋转角度
	private int mRotateAngle = 0;

	// OpenGLES2 相关参数
	private int mProgramHandle = 0;
	// video frame texture
	private int mTextureId = 0;
	// vertices attribute location
	private int maPositionLoc = 0;
	// texture attribute location
	private int maTexCoordLoc = 0;
	// mvp matrix uniform location
	private int muMVPMatrixLoc = 0;
	// source texture uniform location
	private int muTextureLoc = 0;

	// 输出宽度
	private int mOutputWidth = 0;
	// 输出高度
	private int mOutputHeight = 0;

	private int mCoordsPerVertex = 3;
	// 4 bytes per float
	private int mVertexStride = mCoordsPerVertex * 4;
	/**
	 * With the 12 coordinates in the vertex buffer this gives 4 vertices, the corners of the
	 * strip.
	 */
	private int mVertexCount = RECTANGLE_VERTEXS.capacity() / mCoordsPerVertex;

	// 2 floats per texture coordinate
	private int mTexCoordStride = 8;

	/**
	 * Lazily creates the shared instance under the lock; after release it returns a new,
	 * uninitialised object.
	 */
	public static CropFrameFilter getInstance()
	{
		synchronized (mSyncObj)
		{
			if (instance == null)
			{
				instance = new CropFrameFilter();
			}
		}

		return instance;
	}

	private CropFrameFilter()
	{
	}

	/**
	 * 初始化滤镜效果参数
	 */
	public boolean initOnce(OutputSurface outSurface, int cropLeft, int cropRight,
							int cropTop, int cropBottom)
	{
		boolean success = true;

		synchronized (mSyncObj)
		{
			// Setup runs once per instance; later calls return true without re-reading the surface
			// or the crop values, even if they differ.
			if (mCropFrameInfo == null)
			{
				// The output size must be stored before CropFrameInfo is built, because its zero
				// check reads these fields of the enclosing object.
				mOutputWidth = outSurface.getWidth();
				mOutputHeight = outSurface.getHeight();

				try
				{
					mCropFrameInfo = new CropFrameInfo(cropLeft, cropRight, cropTop, cropBottom,
													   mOutputWidth, mOutputHeight);
				}
				catch (Exception e)
				{
					Log.e(TAG, "Invalid crop size");
					// mCropFrameInfo stays null, so a later initOnce with valid values can retry.
					return false;
				}

				// Reset to identity matrix
				Matrix.setIdentityM(mMVPMatrix, 0);
				Matrix.setIdentityM(mModelMatrix, 0);
				Matrix.setIdentityM(mProjectionMatrix, 0);
				// drawFrame multiplies by this projection after scaling the quad to output pixels,
				// so together they decide where the quad lands.
				mProjectionMatrix = outSurface.getProjectionMatrix();

				// GL objects are created here, so initOnce needs a current GL context on the
				// calling thread, as drawFrame and release do.
				initFrameFilterProgram();
			}
		}

		return success;
	}

	/**
	 * 初始化OpenGLES相关参数
	 */
	private void initFrameFilterProgram()
	{
		final String vertexShader =
				  /* vertex shader */
				  "attribute vec4 aPosition;\n"				// 内置的顶点坐标
				+ "attribute vec2 aTexCoord;\n"				// 纹理坐标
				+ "uniform mat4 uMVPMatrix;\n"				// MVP矩阵
				+ "varying vec2 vTexCoord;\n"				// 输出的纹理坐标
				+ "void main() {\n"
				+ "gl_Position = uMVPMatrix * aPosition;\n"
				+ "vTexCoord = aTexCoord;\n"
				+ "}\n";

		final String fragmentShader =
				  /* fragment shader */
				  "precision mediump float;\n"				// 精度设置为mediump（中级）
				+ "uniform sampler2D uTexture;\n"			// 二维纹理采样
				+ "varying vec2 vTexCoord;\n"				// 纹理坐标
				+ "void main() {\n"
				+ "gl_FragColor = texture2D(uTexture, vTexCoord.st);\n"
				+ "}\n";

		// Create shader program
		mProgramHandle = GLUtil.createProgram(vertexShader, fragmentShader);

		// Locations are looked up once and reused by every drawFrame call.
		maPositionLoc = GLUtil.getShaderAttributeLocation(mProgramHandle, "aPosition");
		maTexCoordLoc = GLUtil.getShaderAttributeLocation(mProgramHandle, "aTexCoord");
		muMVPMatrixLoc = GLUtil.getShaderUniformLocation(mProgramHandle, "uMVPMatrix");
		muTextureLoc = GLUtil.getShaderUniformLocation(mProgramHandle, "uTexture");

		// Create the video frame texture
		mTextureId = GLUtil.createTextureImages(1)[0];
	}

	/**
	 * 释放opengl相关资源
	 */
	public void release()
	{
		synchronized (mSyncObj)
		{
			// Guarded by instance, so a second release does nothing; it must run where the context
			// that created the texture and program is current.
			if (instance != null)
			{
				GLUtil.destroyTexture(mTextureId);
				mTextureId = 0;

				GLUtil.destroyProgram(mProgramHandle);
				mProgramHandle = 0;

				mCropFrameInfo = null;

				instance = null;
			}
		}
	}

	private void updateTextureData(ByteBuffer encodeBuffer)
	{
		boolean newSize = false;

		// Compares against the size last uploaded; the first call (0x0) or a change of output size
		// sets newSize, telling GLUtil.updateTextureData the dimensions are new.
		if ((mTexWidth != mOutputWidth) || (mTexHeight != mOutputHeight))
		{
			mTexWidth = mOutputWidth;
			mTexHeight = mOutputHeight;
			newSize = true;
		}

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
		// The frame is uploaded as RGBA at the full output size, not the crop size; the crop
		// happens only through texture coordinates.
		GLUtil.updateTextureData(newSize, mTextureId, mOutputWidth, mOutputHeight, GLES20.GL_RGBA, encodeBuffer);
	}

	/**
	 * Precondition: initOnce returned true, since the program, texture and crop coordinates all
	 * come from it.
	 */
	public void drawFrame(OutputSurface surface)
	{
		// Reset to identity matrix
		Matrix.setIdentityM(mMVPMatrix, 0);
		// The model matrix is rotation times scale, so each vertex is first scaled to output
		// pixels, then rotated by mRotateAngle degrees about z; e.g. at 1280x720 the corner (0.5,
		// 0.5) becomes (640, 360). The MVP is projection times model.
		Matrix.setIdentityM(mModelMatrix, 0);
		// Apply a rotation
		Matrix.rotateM(mModelMatrix, 0, mRotateAngle, 0.0f, 0.0f, 1.0f);
		// Apply a scale
		Matrix.scaleM(mModelMatrix, 0, mOutputWidth, mOutputHeight, 1.0f);
		// Combine the model with the projection matrix
		Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mModelMatrix, 0);

		// Uploads this call's frame before drawing, so each draw shows the surface's current
		// buffer.
		updateTextureData(surface.getFrameByteBuffer());
		GLUtil.checkGlError(TAG, "draw start");

		// Clear to black
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		// Clears the whole bound framebuffer, so anything drawn there before this call is lost.
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		// Enable blending
		GLES20.glEnable(GLES20.GL_BLEND);
		// Premultiplied-alpha blending: the source is added unscaled and the destination is
		// weighted by 1 minus source alpha, so an opaque frame replaces the black clear.
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		// Use our shader program
		GLES20.glUseProgram(mProgramHandle);
		GLUtil.checkGlError(TAG, "glUseProgram");

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
		// The sampler reads texture unit 0, where the frame texture was just bound.
		GLES20.glUniform1i(muTextureLoc, 0);
		GLUtil.checkGlError(TAG, "glBindTexture");

		// Copy the model / view / projection matrix over.
		GLES20.glUniformMatrix4fv(muMVPMatrixLoc, 1, false, mMVPMatrix, 0);
		GLUtil.checkGlError(TAG, "glUniformMatrix4fv");

		// Enable the "aPosition" vertex attribute.
		GLES20.glEnableVertexAttribArray(maPositionLoc);
		GLUtil.checkGlError(TAG, "glEnableVertexAttribArray");

		// Connect vertexBuffer to "aPosition".
		GLES20.glVertexAttribPointer(maPositionLoc, mCoordsPerVertex,
									 GLES20.GL_FLOAT, false,
									 mVertexStride, RECTANGLE_VERTEXS);
		GLUtil.checkGlError(TAG, "glVertexAttribPointer");

		// Enable the "aTexCoord" vertex attribute.
		GLES20.glEnableVertexAttribArray(maTexCoordLoc);
		GLUtil.checkGlError(TAG, "glEnableVertexAttribArray");

		// Connect texBuffer to "aTexCoord".
		GLES20.glVertexAttribPointer(maTexCoordLoc, 2, GLES20.GL_FLOAT, false,
									 mTexCoordStride, mCropFrameInfo.getCropPercentsBuffer());
		GLUtil.checkGlError(TAG, "glVertexAttribPointer");

		// Draw the rect.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mVertexCount);
		GLUtil.checkGlError(TAG, "glDrawArrays");

		// Disable vertex array
		GLES20.glDisableVertexAttribArray(maPositionLoc);
		// Attributes, texture and program are unbound so later GL code starts from default
		// bindings; blending is left enabled.
		GLES20.glDisableVertexAttribArray(maTexCoordLoc);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glUseProgram(0);
	}

	/**
	 * Non-static inner class that turns the crop rect into eight texture coordinates once, in its
	 * constructor.
	 */
	class CropFrameInfo
	{
		private FloatBuffer mCropPercentsBuffer = null;

		public CropFrameInfo(int cropLeft, int cropRight, int cropTop, int cropBottom,
							 int width, int height)
		{
			// 判断裁剪尺寸是否合理
			if (cropRight > width)
			{
				throw new RuntimeException("Crop right size can not greater than output width");
			}

			if (cropBottom > height)
			{
				throw new RuntimeException("Crop right size can not greater than output width");
			}

			// Checks the enclosing filter's output size, which initOnce sets just before this,
			// rather than the width and height arguments.
			if (mOutputWidth == 0 || mOutputHeight == 0)
			{
				throw new RuntimeException("Crop size can not be 0");
			}

			// Accepted rects have right ≤ width, bottom ≤ height, left < right and top < bottom;
			// any exception thrown here is caught by initOnce, which then returns false.
			if (cropLeft >= cropRight || cropTop >= cropBottom)
			{
				throw new RuntimeException("Crop rect have not size");
			}

			float[] texCoordPercents = new float[8];
			for (int i = 0; i < texCoordPercents.length; i++)
			{
				texCoordPercents[i] = 0.0f;
			}

			/* Texture coordinates of the crop rect, in the order of the
			 * rectangle vertices (bottom-left, bottom-right, top-left, top-right).
			 * The frame is y-down, texture coordinates are y-up, so the
			 * vertical values are flipped against the height.
			 */

            texCoordPercents[0] = ((float) cropLeft / width);
            // Example with a 640x480 output cropping left 0, right 320, top 0, bottom 240: u runs
            // from 0 to 319/640≈0.498, bottom v is (480-239)/480≈0.502 and top v is 480/480=1.0.
            texCoordPercents[1] = ((float) (height - (cropBottom-1)) / height);
            texCoordPercents[2] = ((float) (cropRight-1) / width);
            texCoordPercents[3] = texCoordPercents[1];
            texCoordPercents[4] = texCoordPercents[0];
            texCoordPercents[5] = ((float) (height - cropTop) / height);
            texCoordPercents[6] = texCoordPercents[2];
            texCoordPercents[7] = texCoordPercents[5];

            // The buffer is built once and passed to glVertexAttribPointer on every drawFrame.
            mCropPercentsBuffer = GLUtil.createFloatBuffer(texCoordPercents);
		}

		public FloatBuffer getCropPercentsBuffer()
		{
			return mCropPercentsBuffer;
		}
	}
}

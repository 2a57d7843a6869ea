/*
 * Draws an RGBA frame buffer as a textured quad through a fragment shader,
 * FRAGMENT_RGBA2YUV_SHADER by default, so each output pixel carries Y, U and V in red, green and
 * blue. The constructor compiles the program and creates one texture, so a GL context must be
 * current. setFrameSize() flags a size change, and the next drawFrame() rebuilds the MVP matrix
 * from size and projection and reallocates the texture before uploading and drawing. release()
 * deletes the texture and program.
 */
package com.yy.shortvideo.mediacodec.opengl;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class Rgba2YuvRender 
{
    private static final String TAG = "Rgba2YuvRender";
    /**
     * A unit square centred on the origin; updateMvpMatrixProjection() scales it to the frame size
     * in pixels.
     */
    private static final float RECTANGLE_VERTEX_COORDS[] = new float[] 
    { // triangle strip order:
			-0.5f,  -0.5f,  0.0f,   // bottom left
			0.5f, 	-0.5f,  0.0f,   // bottom right
			-0.5f,   0.5f,  0.0f,   // top left
			0.5f,    0.5f,  0.0f,   // top right
	};
	
	private static final FloatBuffer RECTANGLE_VERTEXS = GLUtil.createFloatBuffer(RECTANGLE_VERTEX_COORDS);
	
	//tex coord define the vertex texture map
	private static final float RECTANGLE_TEX_COORDS[] = new float[] 
	{ 
			1.0f, 0.0f, //bottom right
			0.0f, 0.0f, //bottom left
			1.0f, 1.0f, //top right
			0.0f, 1.0f  //top left
	};
	
	/**
	 * Matched in order with the vertices, the bottom-left vertex samples s = 1 and the
	 * bottom-right s = 0, so the image is mirrored left to right across the quad.
	 */
	private static final FloatBuffer RECTANGLE_TEX_BUF = GLUtil.createFloatBuffer(RECTANGLE_TEX_COORDS);
	
	protected float[] mMVPMatrix 		= new float[16];
    private float[] mModelMatrix 	= new float[16];
    protected float[] mProjectionMatrix 	= new float[16];
    
    private int mWidth = 0;
	private int mHeight = 0;
	
	/**
	 * Set by setFrameSize() when the size differs; drawFrame() clears it after rebuilding the
	 * matrix and forcing texture reallocation.
	 */
	protected boolean mShouldUpdateMatrix = false;
	private String mFragmentShader;
	
    private int mProgramHandle 	= 0;
    private int mTextureId 		= 0;
    private int maPositionLoc 	= 0;
    private int maTexCoordLoc 	= 0;
    private int muMVPMatrixLoc 	= 0;
    private int muTextureLoc	= 0;
    
    private int mCoordsPerVertex = 3;
    private int	mVertexStride	= mCoordsPerVertex*4;
    /**
     * Four vertices, 12 floats over 3 coordinates each; strides are in bytes at 4 per float.
     */
    private int mVertexCount 	= RECTANGLE_VERTEXS.capacity() / mCoordsPerVertex;
    private int	mTexCoordStride	= 2*4;

    public Rgba2YuvRender(float[] projection) 
    {
        this(projection, GLShaders.FRAGMENT_RGBA2YUV_SHADER);
    }

    protected Rgba2YuvRender(float[] projection, String fragmentShader)
    {
        mFragmentShader = fragmentShader;
        Matrix.setIdentityM(mMVPMatrix, 0);
    	Matrix.setIdentityM(mModelMatrix, 0);
        Matrix.setIdentityM(mProjectionMatrix, 0);
        // The identity fill above is dropped for the caller's array itself, so later changes to
        // that array take effect at the next matrix rebuild.
        mProjectionMatrix = projection;
        mShouldUpdateMatrix = false;
        initRgba2Yuv();
    }
    
    public void initRgba2Yuv()
    {
    	mProgramHandle = GLUtil.createProgram(GLShaders.VERTEX_RGBA2YUV_SHADER, mFragmentShader);
    	maPositionLoc = GLUtil.getShaderAttributeLocation(mProgramHandle,"aPosition");
        maTexCoordLoc = GLUtil.getShaderAttributeLocation(mProgramHandle,"aTexCoord");
        muMVPMatrixLoc = GLUtil.getShaderUniformLocation(mProgramHandle,"uMVPMatrix");
    	muTextureLoc = GLUtil.getShaderUniformLocation(mProgramHandle,"uTexture");
    	mTextureId = GLUtil.createTextureImages(1)[0];
    }
    
    public void release()
    {
    	GLUtil.destroyTexture(mTextureId);
    	mTextureId = 0;
    	GLUtil.destroyProgram(mProgramHandle);
    	mProgramHandle = 0;
    }

    /**
     * Records the size first, so a frame of a new size raises the flag and the draw below rebuilds
     * the matrix and reallocates the texture.
     */
    public void drawFrame(ByteBuffer frameBuffer,int width,int height)
    {
    	setFrameSize(width,height);
    	drawFrame(frameBuffer, width, height, false);
    }

    /**
     * newTexture asks for the texture image to be allocated anew, as a frame size change does.
     */
    protected void drawFrame(ByteBuffer frameBuffer, int width, int height, boolean newTexture)
    {
    	// force (re)allocates the texture: on a new frame size, or when the caller asks.
    	boolean force = newTexture;
    	
    	if(mShouldUpdateMatrix)
    	{
    		updateMvpMatrixProjection();
			mShouldUpdateMatrix = false;
			force=true;
    	}
    	
    	GLUtil.checkGlError(TAG, "draw start");
    	
    	GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		// With source alpha 1, as the default shader writes, this blend leaves the source color in
		// place of the cleared black.
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        GLES20.glUseProgram(mProgramHandle);
        GLUtil.checkGlError(TAG, "glUseProgram");

	    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
        GLUtil.updateTextureData(force, mTextureId, width, height, GLES20.GL_RGBA, frameBuffer);
        GLES20.glUniform1i(muTextureLoc, 0);
        GLUtil.checkGlError(TAG, "glBindTexture");

        GLES20.glUniformMatrix4fv(muMVPMatrixLoc, 1, false, mMVPMatrix, 0);
        GLUtil.checkGlError(TAG, "glUniformMatrix4fv");
        
        // Connect vertexBuffer to "aPosition"
        GLES20.glEnableVertexAttribArray(maPositionLoc);
        GLUtil.checkGlError(TAG, "glEnableVertexAttribArray");
        GLES20.glVertexAttribPointer(maPositionLoc, mCoordsPerVertex, GLES20.GL_FLOAT, false, mVertexStride, RECTANGLE_VERTEXS);
        GLUtil.checkGlError(TAG, "glVertexAttribPointer");

        // Connect vertexBuffer to "aTexCoord"
        GLES20.glEnableVertexAttribArray(maTexCoordLoc);
        GLUtil.checkGlError (TAG, "glEnableVertexAttribArray");
        GLES20.glVertexAttribPointer(maTexCoordLoc, 2, GLES20.GL_FLOAT, false, mTexCoordStride, RECTANGLE_TEX_BUF);
        GLUtil.checkGlError (TAG, "glVertexAttribPointer");

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mVertexCount);
        GLUtil.checkGlError (TAG, "glDrawArrays");

        // Blocks until the draw has completed, so the output is finished when this method returns.
        GLES20.glFinish();

        // Done -- disable vertex array, texture, and program.
        GLES20.glDisableVertexAttribArray(maPositionLoc);
        GLES20.glDisableVertexAttribArray(maTexCoordLoc);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }
    
    public void setFrameSize(int width,int height)
	{
		if(mWidth != width || mHeight != height)
		{
			mShouldUpdateMatrix = true;
		}
		
		mWidth = width;
		mHeight = height;
	}
    
    /**
     * Example: a 480x480 frame scales the unit quad to corners at plus or minus 240, which an
     * orthographic projection spanning -240 to 240 maps to the viewport edges. The rotation is by
     * 0 degrees and leaves the model matrix unchanged.
     */
    public void updateMvpMatrixProjection()
	{
		Matrix.setIdentityM(mMVPMatrix, 0);
		Matrix.setIdentityM(mModelMatrix, 0);
		Matrix.rotateM(mModelMatrix, 0, 0, 0, 0, 1);
		
		Matrix.scaleM(mModelMatrix, 0, mWidth,mHeight, 1);
		
	    Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mModelMatrix, 0);
	}
}

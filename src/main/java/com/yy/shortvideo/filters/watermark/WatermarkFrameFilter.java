/*
 * Composites one watermark (a GIF or PNG-sequence sticker, a GIF or PNG-sequence border, or a text
 * label) as a textured quad over the frame currently being rendered with OpenGL ES 2.0.
 * drawFilter(pts) calls watermarkInfoHandler, which checks the info's time window and dispatches
 * on its type. The type handler obtains the current bitmap, copies it into the shared direct
 * buffer mImageBuffer, uploads that into the single texture mTextureId, and sets size, rotation
 * and offset. Those setters raise mShouldUpdateMatrix, so drawWatermark rebuilds the MVP matrix
 * only after a change, then draws. Animation frames advance with SystemClock uptime since the
 * first handled call, while move-path positions follow the pts argument. GL objects are created in
 * the constructor and freed by releaseFilter, so construction, drawing and release belong on a
 * thread with a current GL context.
 */
package com.yy.shortvideo.filters.watermark;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Movie;
import android.graphics.Point;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.SystemClock;

import com.yy.shortvideo.ShortVideoApplication;
import com.yy.shortvideo.mediacodec.opengl.GLUtil;
import com.yy.shortvideo.utils.BMPUtil;
import com.yy.shortvideo.utils.Log;
import com.yy.shortvideo.utils.memoryutils.MemoryCache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class WatermarkFrameFilter {
    private static final String TAG = "WatermarkFrameFilter";
    /**
     * Time step in ms for GIF stickers, turning the time window and pts into move-path step
     * counts; a 0 to 3000 ms window gives 200 steps.
     */
    private static final long FRAME_TIMEMS_INTERVAL = 15L;

    /**
     * Unit square centred on the origin, so scaling by mWidth x mHeight gives a quad of exactly
     * the watermark size in projection units. The order bottom-left, bottom-right, top-left,
     * top-right forms two triangles as a strip.
     */
    private static final float RECTANGLE_VERTEX_COORDS[] = {
            -0.5F, -0.5F, 0.0f, 				// 0 bottom left
            0.5F, -0.5F, 0.0f,         // 1 bottom right
            -0.5F, 0.5F, 0.0f, 				// 2 top left
            0.5F, 0.5F, 0.0f				// 3 top right
    };
    private static final FloatBuffer RECTANGLE_VERTEXS = GLUtil.createFloatBuffer(RECTANGLE_VERTEX_COORDS);

    /**
     * Bottom vertices sample t = 1 and top vertices t = 0, because the first uploaded row (the
     * bitmap's top row) sits at t = 0; this keeps the image upright.
     */
    private static final float RECTANGLE_TEX_COORDS[] = {
            0.0f, 		1.0f,          // bottom left
            1.0f,			1.0f,         // bottom right
            0.0f, 		0.0f,          // top left
            1.0f,			0.0f           // top right
    };
    private static final FloatBuffer RECTANGLE_TEX_BUF = GLUtil.createFloatBuffer(RECTANGLE_TEX_COORDS);

    /**
     * mMVPMatrix is what the shader receives; it is rebuilt from the projection and model matrices
     * only when mShouldUpdateMatrix is set.
     */
    private float[] mMVPMatrix = new float[16];
    private float[] mModelMatrix = new float[16];
    private float[] mProjectionMatrix = new float[16];

    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Requested watermark centre in output pixels, with y growing downward;
     * updateMvpMatrixProjection negates y.
     */
    private int mMoveOffsetX = 0;
    private int mMoveOffsetY = 0;

    /**
     * Half the output size for sticker and text types, moving the origin from the centre to the
     * top-left corner; it stays 0 for border types, so borders sit at the projection origin.
     */
    private int mCoordOffsetX = 0;
    private int mCoordOffsetY = 0;
    private float mRotateAngle = 0.0f;

    /**
     * Set by the three setters when a value actually changes, and cleared in drawWatermark after
     * the rebuild.
     */
    private boolean mShouldUpdateMatrix = false;

    /**
     * -1 until initFilter runs, and 0 after releaseFilter.
     */
    private int mProgramHandle = -1;
    private int mTextureId = 0;

    private int maPositionLoc = 0;
    private int maTexCoordLoc = 0;
    private int muMVPMatrixLoc = 0;
    private int muTextureLoc = 0;

    /**
     * 3 floats of 4 bytes give a 12-byte stride; 12 coordinates / 3 gives 4 vertices.
     */
    private int mCoordsPerVertex = 3;
    private int mVertexStride = mCoordsPerVertex * 4;
    private int mVertexCount = RECTANGLE_VERTEXS.capacity() / mCoordsPerVertex;
    private int mTexCoordStride = 2 * 4;

    /**
     * 0 means no frame handled yet. The first handler call stores the uptime here, and this class
     * never resets it, so animations run from that first call.
     */
    private long mWatermarkBeginTime = 0l;
    private WatermarkInfo mWaterMarkInfo = null;

    /**
     * Decoded once on first use and kept for later calls; both GIF handlers use this one field.
     */
    private Movie mGifMovie = null;
    private Context mContext = null;

    /**
     * Image size of the last sticker upload; a different size makes the upload reallocate the
     * texture and recompute the drawn size.
     */
    private int mLastFrameWidth = 0;
    private int mLastFrameHeight = 0;

    /**
     * One direct buffer reused by every handler for pixel uploads; a bitmap's pixels must fit its
     * fixed capacity.
     */
    private ByteBuffer mImageBuffer = ByteBuffer.allocateDirect(3686400);

    /**
     * info must not be null, since its type is read below. initFilter is called here, so the
     * constructor needs a current GL context.
     */
    public WatermarkFrameFilter(float[] projectionMatrix, WatermarkInfo info , int outputWidth, int outputHeight){
        mContext = ShortVideoApplication.getContext();

        Matrix.setIdentityM(mMVPMatrix, 0);	// Initialize to identity matrix
        Matrix.setIdentityM(mModelMatrix, 0);
        Matrix.setIdentityM(mProjectionMatrix, 0);

        // The caller's array is kept by reference, not copied; later edits to it take effect at
        // the next matrix rebuild.
        mProjectionMatrix = projectionMatrix;
        mShouldUpdateMatrix = false;

        initFilter();

        mWaterMarkInfo = info;

        // For an output of 720 x 1280, the coordinate offset becomes (360, 640), so a move offset
        // of (360, 640) centres the watermark.
        if(mWaterMarkInfo.mType != WatermarkInfo.EWatermarkType.EWatermarkGifBorder &&
                mWaterMarkInfo.mType != WatermarkInfo.EWatermarkType.EWatermarkPngsBorder){
                mCoordOffsetX = outputWidth>>1;
                mCoordOffsetY = outputHeight>>1;
        }
    }

    /**
     * Builds a shader pair that multiplies the unit quad by uMVPMatrix and samples uTexture. It
     * then caches the attribute and uniform locations used by drawWatermark and allocates the one
     * texture that every handler uploads into.
     */
    public void initFilter(){
        String vertexShader = "attribute vec4 aPosition;\n" +
                "attribute vec2 aTexCoord;\n" +
                "uniform mat4 uMVPMatrix;\n" +
                "varying vec2 vTexCoord;\n" +
                "void main() {\n" +
                "gl_Position = uMVPMatrix * aPosition;\n" +
                "vTexCoord = aTexCoord;\n" +
                "}\n";

        String fragmentShader = "precision mediump float;\n" +
                "uniform sampler2D uTexture;\n" +
                "varying vec2 vTexCoord;\n" +
                "void main() {\n" +
                "gl_FragColor = texture2D(uTexture, vTexCoord.st);\n" +
                "}\n";

        mProgramHandle = GLUtil.createProgram(vertexShader, fragmentShader);

        maPositionLoc = GLUtil.getShaderAttributeLocation(mProgramHandle, "aPosition");
        maTexCoordLoc = GLUtil.getShaderAttributeLocation(mProgramHandle, "aTexCoord");
        muMVPMatrixLoc = GLUtil.getShaderUniformLocation(mProgramHandle, "uMVPMatrix");
        muTextureLoc = GLUtil.getShaderUniformLocation(mProgramHandle, "uTexture");

        mTextureId = GLUtil.createTextureImages(1)[0];
    }

    /**
     * Deletes the texture and program and zeroes their ids; the filter cannot draw again unless
     * initFilter runs again.
     */
    public void releaseFilter(){
        GLUtil.destroyTexture(mTextureId);
        mTextureId = 0;

        GLUtil.destroyProgram(mProgramHandle);
        mProgramHandle = 0;
    }

    /**
     * width and height are the scale applied to the unit quad, in the projection's units; the flag
     * is raised only when a value differs.
     */
    public void setWatermarkSize(int width, int height){
        if(mWidth != width || mHeight != height){
            mShouldUpdateMatrix = true;
        }
        mWidth = width;
        mHeight = height;
    }

    private void setWatermarkRotateAngle(float angle){
        if(mRotateAngle != angle){
            mShouldUpdateMatrix = true;
        }

        mRotateAngle = angle;
    }

    private void setWatermarkOffset(Point pt){
        if(mMoveOffsetX != pt.x || mMoveOffsetY != pt.y){
            mShouldUpdateMatrix = true;
        }

        mMoveOffsetX = pt.x;
        mMoveOffsetY = pt.y;
    }

    /**
     * Builds model = T * R * S, so each vertex is scaled first, then rotated about the quad's own
     * centre, then translated. With output 720 x 1280 and move offset (100, 200), the translation
     * is (100 - 360, -200 + 640) = (-260, 440). The result is projection * model.
     */
    public void updateMvpMatrixProjection(){
        Matrix.setIdentityM(mMVPMatrix, 0); // this line "deletes" any previous matrix
        Matrix.setIdentityM(mModelMatrix, 0);

        Matrix.translateM(mModelMatrix,0,mMoveOffsetX-mCoordOffsetX,-mMoveOffsetY+mCoordOffsetY,0);
        Matrix.rotateM(mModelMatrix, 0, mRotateAngle, 0f, 0f, 1.0f);
        Matrix.scaleM(mModelMatrix, 0, mWidth, mHeight, 1.0f);

        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mModelMatrix, 0);
    }

    /**
     * pts is in ms on the same scale as the info's begin and end times; it only decides visibility
     * and the move-path position.
     */
    public void drawFilter(long pts){
        boolean needDraw = watermarkInfoHandler(pts);

        if(needDraw){
            drawWatermark();
        }
    }

    private boolean watermarkInfoHandler(long nowMs){
        boolean needDraw = false;

        // Draws when begin <= now and, unless mDrawAlwaysForPath is set or the end is negative
        // (open-ended), when now <= end. With begin 1000 and end 3000: now 500 skips, 2000 draws,
        // 3500 skips. With end -1, everything from 1000 on is drawn.
        if(mWaterMarkInfo != null &&
                (((mWaterMarkInfo.mDrawAlwaysForPath || (mWaterMarkInfo.mEndTimeMs < 0)) &&  (mWaterMarkInfo.mBeginTimeMs <= nowMs)) ||
                (!mWaterMarkInfo.mDrawAlwaysForPath && (mWaterMarkInfo.mEndTimeMs >= 0) &&  (mWaterMarkInfo.mBeginTimeMs <= nowMs) && (nowMs<= mWaterMarkInfo.mEndTimeMs )))
               )
           {
            // Each handler refreshes the texture and transform and returns whether to draw; an
            // unlisted type draws nothing.
            switch (mWaterMarkInfo.mType){
                case EWatermarkGifImage:
                    needDraw = watermarkGifImageHandler(nowMs);
                    break;
                case EWatermarkPngsImage:
                    needDraw = watermarkPngsImageHandler(nowMs);
                    break;
                case EWatermarkGifBorder:
                    needDraw = watermarkGifBorderHandler();
                    break;
                case EWatermarkPngsBorder:
                    needDraw = watermarkPngBorderHandler();
                    break;
                case EwatermarkText:
                    needDraw = watermarkTextHandler();
                    break;
                default:
                    break;
            }
        }

        return needDraw;
    }

    private boolean watermarkGifImageHandler(long nowMs){
        boolean needDraw = false;

        // The info object must be the subclass matching its type, or this cast throws
        // ClassCastException.
        WatermarkInfo.WatermarkGifStickerInfo gifInfo = (WatermarkInfo.WatermarkGifStickerInfo)mWaterMarkInfo;

        // A failed asset open returns false and leaves mGifMovie null, so the next frame tries to
        // decode again.
        if( mGifMovie == null ){
            try (InputStream inputStream = mContext.getAssets().open(gifInfo.mWatermarkImageName)) {
                mGifMovie = Movie.decodeStream(inputStream);
            } catch (IOException e) {
                return needDraw;
            }
        }

        // Movie.decodeStream returns null for data it cannot decode.
        if( mGifMovie == null ){
            return needDraw;
        }

        int imageWidth = mGifMovie.width();
        int imageHeight = mGifMovie.height();

        long currentTime = SystemClock.uptimeMillis();
        if( mWatermarkBeginTime == 0l ){
            mWatermarkBeginTime = currentTime;
        }


        setWatermarkRotateAngle(gifInfo.mRotateAngle);

        // A single-frame GIF has no duration and always shows its one frame.
        int relTime = mGifMovie.duration() > 0
                ? (int)((currentTime - mWatermarkBeginTime) % mGifMovie.duration()) : 0;
        // With a duration of 800 ms and 2500 ms elapsed, relTime is 2500 % 800 = 100, so the loop
        // replays continuously.
        mGifMovie.setTime(relTime);
        Bitmap watermarkBitmap = BMPUtil.getGenerateBitmap(mGifMovie,imageWidth,imageHeight);
        // Returning true without uploading draws whatever the texture already holds.
        if( watermarkBitmap == null ){
            return true;
        }

        mImageBuffer.clear();
        watermarkBitmap.copyPixelsToBuffer(mImageBuffer);
        mImageBuffer.position(0);

        // Reallocation happens only when the GIF's pixel size differs from the last upload. The
        // drawn size is the image size times mZoomScale, so 200 x 100 at 1.5 becomes 300 x 150.
        if( mLastFrameWidth == imageWidth && mLastFrameHeight == imageHeight ){
            GLUtil.updateTextureData(false,mTextureId,imageWidth,imageHeight,GLES20.GL_RGBA,mImageBuffer);
        }else{
            GLUtil.updateTextureData(true,mTextureId,imageWidth,imageHeight,GLES20.GL_RGBA,mImageBuffer);
            setWatermarkSize((int)(imageWidth*gifInfo.mZoomScale),(int)(imageHeight*gifInfo.mZoomScale));

            mLastFrameWidth = imageWidth;
            mLastFrameHeight = imageHeight;
        }

        // Pick the position along the move path for this timestamp, interpolating between path points when needed
        Point pt = null;
        // The path is used only when it exists and the end time is positive; otherwise the fixed
        // mInitPosition is used.
        if( gifInfo.mWatermarkMovePath == null || gifInfo.mEndTimeMs <= 0 ){
            setWatermarkOffset(gifInfo.mInitPosition);
        }else{
            // maxIndex is the number of 15 ms steps in the window: begin 0 and end 3000 give 200.
            long maxIndex = (gifInfo.mEndTimeMs - gifInfo.mBeginTimeMs)/FRAME_TIMEMS_INTERVAL;
            int size = gifInfo.mWatermarkMovePath.size();

            if(size > 0){
                // With more path points than steps, the code advances d = size / maxIndex points
                // per step. For size 400, maxIndex 200 and now 1500: 100 steps * 2 gives index
                // 200. The index is clamped to the last point.
                if(size > maxIndex){
                    if( maxIndex > 0 ){
                        long d = size / maxIndex;
                        long index = (nowMs-gifInfo.mBeginTimeMs)/FRAME_TIMEMS_INTERVAL*d;
                        if(index >= size) index = size - 1;
                        pt = gifInfo.mWatermarkMovePath.get((int)index);
                        setWatermarkOffset(pt);
                    }else{
                        pt = gifInfo.mWatermarkMovePath.get(size - 1);
                        setWatermarkOffset(pt);
                    }
                }else if(size > 0){
                    // With no more points than steps, one point stays fixed, the exact begin time
                    // uses the first point, and any time at or past the end uses the last point.
                    if(size == 1){
                        pt = gifInfo.mWatermarkMovePath.get(0);
                        setWatermarkOffset(pt);
                    }else if(nowMs == gifInfo.mBeginTimeMs){
                        pt = gifInfo.mWatermarkMovePath.get(0);
                        setWatermarkOffset(pt);
                    }else if(nowMs >= gifInfo.mEndTimeMs){
                        pt = gifInfo.mWatermarkMovePath.get(size - 1);
                        setWatermarkOffset(pt);
                    }else{
                        // d is the step count per path segment and is at least 1, because size - 1
                        // < maxIndex here. For maxIndex 200 and size 5, d is 50. At now = 1000
                        // that gives 66 steps, so index 1.
                        long d = maxIndex;
                        if(size > 1){
                            d = maxIndex/(size-1);
                        }
                        int index = (int)((nowMs - gifInfo.mBeginTimeMs)/FRAME_TIMEMS_INTERVAL/d);
                        // Landing exactly on the last point takes it directly, since no next point
                        // exists to interpolate towards.
                        if(index == size-1){
                            pt = gifInfo.mWatermarkMovePath.get(index);
                            setWatermarkOffset(pt);
                        }else if(index >= size){
                            // The offset is left at its previous value; the method still returns
                            // true.
                            Log.e(TAG,"wrong index:"+index+"/"+size);
                        }else{
                            Point beginPt = gifInfo.mWatermarkMovePath.get(index);
                            Point endPt = gifInfo.mWatermarkMovePath.get(index+1);
                            // Continuing the example, off = 66 % 50 = 16, so the point lies 16/50
                            // of the way from point 1 to point 2, truncated to whole pixels.
                            int off = (int)((nowMs - gifInfo.mBeginTimeMs )/FRAME_TIMEMS_INTERVAL%d);
                            float offX = (endPt.x - beginPt.x)/(float)d*off;
                            float offY = (endPt.y - beginPt.y)/(float)d*off;

                            pt = new Point((int)(beginPt.x+offX),(int)(beginPt.y+offY));
                            setWatermarkOffset(pt);
                        }
                    }
                }
            }
        }

        needDraw = true;
        return needDraw;
    }

    /**
     * An empty frame list returns false before the start time is recorded.
     */
    private boolean watermarkPngsImageHandler(long nowMs){
        boolean needDraw = false;

        WatermarkInfo.WatermarkPngsStickerInfo pngsInfo = (WatermarkInfo.WatermarkPngsStickerInfo)mWaterMarkInfo;

        if(pngsInfo.mPngWatermarkArray.size() == 0){
            return needDraw;
        }

        long currentTime = SystemClock.uptimeMillis();
        if( mWatermarkBeginTime == 0l ){
            mWatermarkBeginTime = currentTime;
        }

        // The frame advances every mPngFrameInterval ms and wraps. With 40 ms, 10 frames and 1000
        // ms elapsed, 25 % 10 gives frame 5.
        int frameIndex = (int)(((currentTime-mWatermarkBeginTime)/pngsInfo.mPngFrameInterval));

        frameIndex = frameIndex%pngsInfo.mPngWatermarkArray.size();
        String imagePath = pngsInfo.mPngWatermarkArray.get(frameIndex);

        // The bitmap cache is shared through the manager singleton; assets are decoded only on a
        // miss, and the bitmap is re-added on every call.
        MemoryCache bitmapCache = WatermarkFilterMangaer.getInstance().watermarkFilterBmpCache;
        Bitmap watermarkBitmap = bitmapCache.getBitmap(imagePath);
        if( watermarkBitmap==null ){
            watermarkBitmap = BMPUtil.getBitmapFromAsset(mContext,imagePath);
        }
        if( watermarkBitmap==null ){
            return needDraw;
        }
        bitmapCache.addBitmap(imagePath, watermarkBitmap);

        int imageWidth = watermarkBitmap.getWidth();
        int imageHeight = watermarkBitmap.getHeight();
        // Frames over 480 pixels on either side are logged and skipped: false is returned and
        // nothing is drawn this frame.
        if( imageWidth>480 || imageHeight>480  ){
            Log.e(TAG, "png size is too large:" + imageWidth + "x" + imageHeight);
            return needDraw;
        }
        mImageBuffer.clear();
        watermarkBitmap.copyPixelsToBuffer(mImageBuffer);
        mImageBuffer.position(0);

        if( mLastFrameWidth == imageWidth && mLastFrameHeight == imageHeight ){
            GLUtil.updateTextureData(false,mTextureId,imageWidth,imageHeight,GLES20.GL_RGBA,mImageBuffer);
        }else{
            GLUtil.updateTextureData(true,mTextureId,imageWidth,imageHeight,GLES20.GL_RGBA,mImageBuffer);

            // X and Y zoom are separate, so the aspect ratio can change: a 100 x 100 frame at 2.0
            // / 0.5 draws as 200 x 50.
            int realWidth = (int)(imageWidth*pngsInfo.mZoomScaleX);
            int realHeight = (int)(imageHeight*pngsInfo.mZoomScaleY);
            setWatermarkSize(realWidth, realHeight);

            mLastFrameWidth = imageWidth;
            mLastFrameHeight = imageHeight;
        }

        setWatermarkRotateAngle(pngsInfo.mRotateAngle);

        // Pick the position along the move path for this timestamp, interpolating between path points when needed
        Point pt = null;
        if(pngsInfo.mWatermarkMovePath == null || pngsInfo.mEndTimeMs <= 0){
            setWatermarkOffset(pngsInfo.mInitPosition);
        }else {
            // Same path logic as the GIF sticker, with mFrameDuration in place of the 15 ms step;
            // it must be non-zero whenever a path is used, or the division throws.
            long maxIndex = (pngsInfo.mEndTimeMs - pngsInfo.mBeginTimeMs) / pngsInfo.mFrameDuration;
            int size = pngsInfo.mWatermarkMovePath.size();
            if(size > 0){
                if(size > maxIndex){
                    if( maxIndex > 0 ){
                        long d = size / maxIndex;
                        long index = (nowMs-pngsInfo.mBeginTimeMs)/pngsInfo.mFrameDuration*d;
                        if(index >= size) index = size - 1;
                        pt = pngsInfo.mWatermarkMovePath.get((int)index);
                        setWatermarkOffset(pt);
                    }else{
                        pt = pngsInfo.mWatermarkMovePath.get(size - 1);
                        setWatermarkOffset(pt);
                    }
                }else if(size > 0){
                    if(size == 1){
                        pt = pngsInfo.mWatermarkMovePath.get(0);
                        setWatermarkOffset(pt);
                    }else if(nowMs == pngsInfo.mBeginTimeMs){
                        pt = pngsInfo.mWatermarkMovePath.get(0);
                        setWatermarkOffset(pt);
                    }else if(nowMs >= pngsInfo.mEndTimeMs){
                        pt = pngsInfo.mWatermarkMovePath.get(size - 1);
                        setWatermarkOffset(pt);
                    }else{
                        long d = maxIndex;
                        if(size > 1){
                            d = maxIndex/(size-1);
                        }
                        int index = (int)((nowMs - pngsInfo.mBeginTimeMs)/pngsInfo.mFrameDuration/d);
                        if(index == size-1){
                            pt = pngsInfo.mWatermarkMovePath.get(index);
                            setWatermarkOffset(pt);
                        }else if(index >= size){
                            Log.e(TAG,"wrong index:"+index+"/"+size);
                        }else{
                            Point beginPt = pngsInfo.mWatermarkMovePath.get(index);
                            Point endPt = pngsInfo.mWatermarkMovePath.get(index+1);
                            int off = (int)((nowMs - pngsInfo.mBeginTimeMs)/pngsInfo.mFrameDuration%d);
                            float offX = (endPt.x - beginPt.x)/(float)d*off;
                            float offY = (endPt.y - beginPt.y)/(float)d*off;

                            pt = new Point((int)(beginPt.x+offX),(int)(beginPt.y+offY));
                            setWatermarkOffset(pt);
                        }
                    }
                }
            }
        }

        needDraw = true;
        return needDraw;
    }

    /**
     * Borders never set the offset or rotation, so the quad stays at the projection origin,
     * unrotated, sized to the border minus its margin.
     */
    private boolean watermarkGifBorderHandler(){
        boolean needDraw = false;

        WatermarkInfo.WatermarkGifBorderInfo gifBorderInfo = (WatermarkInfo.WatermarkGifBorderInfo)mWaterMarkInfo;

        if( mGifMovie == null ){
            try (InputStream inputStream = mContext.getAssets().open(gifBorderInfo.mWatermarkBorderName)) {
                mGifMovie = Movie.decodeStream(inputStream);
            } catch (IOException e) {
                return needDraw;
            }
        }

        if( mGifMovie == null ){
            return needDraw;
        }

        long currentTime = SystemClock.uptimeMillis();
        if( mWatermarkBeginTime == 0l ){
            mWatermarkBeginTime = currentTime;
        }

        int imageWidth = 0;
        int imageHeight = 0;
        // Zero border dimensions throw; this check runs only after the GIF has been decoded.
        if(gifBorderInfo.mBorderWidth == 0 || gifBorderInfo.mBorderHeight == 0){
            throw new RuntimeException("watermark border cannot be zero");
        }

       imageWidth = mGifMovie.width();
       imageHeight = mGifMovie.height();

        // Throws when the GIF has more pixels than the border area.
        if(imageWidth*imageHeight > gifBorderInfo.mBorderWidth*gifBorderInfo.mBorderHeight){
            throw new RuntimeException("watermark to large to load in buffer");
        }

        // A single-frame GIF has no duration and always shows its one frame.
        int relTime = mGifMovie.duration() > 0
                ? (int)((currentTime - mWatermarkBeginTime) % mGifMovie.duration()) : 0;
        mGifMovie.setTime(relTime);
        Bitmap watermarkBitmap = BMPUtil.getGenerateBitmap(mGifMovie,imageWidth,imageHeight);
        if( watermarkBitmap==null ){
            return true;
        }

        mImageBuffer.clear();
        watermarkBitmap.copyPixelsToBuffer(mImageBuffer);
        mImageBuffer.position(0);

        // For a 720 x 1280 border with margin 20, the drawn size is 700 x 1260. Reallocation is
        // decided by comparing that with the current drawn size, so it happens only on the first
        // call or when the border changes.
        int drawnWidth = gifBorderInfo.mBorderWidth - gifBorderInfo.mBorderMargin;
        int drawnHeight = gifBorderInfo.mBorderHeight - gifBorderInfo.mBorderMargin;
        if( mWidth == drawnWidth && mHeight == drawnHeight ){
            GLUtil.updateTextureData(false,mTextureId,imageWidth,imageHeight,GLES20.GL_RGBA,mImageBuffer);
        }else{
            GLUtil.updateTextureData(true,mTextureId,imageWidth,imageHeight,GLES20.GL_RGBA,mImageBuffer);
            setWatermarkSize(drawnWidth, drawnHeight);
        }

        needDraw = true;
        return needDraw;
    }

    private boolean watermarkPngBorderHandler(){
        boolean needDraw = false;

        WatermarkInfo.WatermarkPngsBorderInfo pngBorderInfo = (WatermarkInfo.WatermarkPngsBorderInfo)mWaterMarkInfo;

        // An empty frame list returns false.
        if(pngBorderInfo.mPngBorderArray.size() == 0){
            return needDraw;
        }

        long currentTime = SystemClock.uptimeMillis();
        if( mWatermarkBeginTime == 0l ){
            mWatermarkBeginTime = currentTime;
        }

        // Frame choice works as in the PNG sticker handler: elapsed uptime / mPngFrameInterval,
        // wrapped to the list length.
        int frameIndex = (int)(((currentTime - mWatermarkBeginTime)/pngBorderInfo.mPngFrameInterval));
        frameIndex = frameIndex%pngBorderInfo.mPngBorderArray.size();
        String imagePath = pngBorderInfo.mPngBorderArray.get(frameIndex);

        MemoryCache bitmapCache = WatermarkFilterMangaer.getInstance().watermarkFilterBmpCache;
        Bitmap watermarkBitmap = bitmapCache.getBitmap(imagePath);
        if( watermarkBitmap==null ){
            watermarkBitmap = BMPUtil.getBitmapFromAsset(mContext,imagePath);
        }
        if( watermarkBitmap==null ){
            return needDraw;
        }
        bitmapCache.addBitmap(imagePath, watermarkBitmap);

        int imageWidth = watermarkBitmap.getWidth();
        int imageHeight = watermarkBitmap.getHeight();

        mImageBuffer.clear();
        watermarkBitmap.copyPixelsToBuffer(mImageBuffer);
        mImageBuffer.position(0);

        int drawnWidth = pngBorderInfo.mBorderWidth - pngBorderInfo.mBorderMargin;
        int drawnHeight = pngBorderInfo.mBorderHeight - pngBorderInfo.mBorderMargin;

        // Throws when the frame has more pixels than the border area; this check comes after the
        // pixels are already copied.
        if(imageWidth*imageHeight > pngBorderInfo.mBorderWidth*pngBorderInfo.mBorderHeight){
            throw new RuntimeException("watermark too large to load in buffer");
        }

        // The texture is reallocated whenever the drawn size differs from the current size, which
        // includes the first call.
        if( mWidth == drawnWidth && mHeight == drawnHeight ){
            GLUtil.updateTextureData(false,mTextureId,imageWidth,imageHeight,GLES20.GL_RGBA,mImageBuffer);
        }else{
            GLUtil.updateTextureData(true,mTextureId,imageWidth,imageHeight,GLES20.GL_RGBA,mImageBuffer);
            setWatermarkSize(drawnWidth, drawnHeight);
        }

        needDraw = true;
        return needDraw;
    }

    /**
     * The bitmap is regenerated on every call. The start time is recorded but not used to select
     * anything for text.
     */
    private boolean watermarkTextHandler(){
        boolean needDraw = false;
        WatermarkInfo.WatermarkTextInfo textInfo = (WatermarkInfo.WatermarkTextInfo)mWaterMarkInfo;

        long currentTime = SystemClock.uptimeMillis();
        if( mWatermarkBeginTime == 0l ){
            mWatermarkBeginTime = currentTime;
        }

        if( textInfo.mWatermarkText == null || textInfo.mWatermarkText.length() == 0 ){
            return needDraw;
        }

        WatermarkInfo.WatermarkTextSize textSize = new WatermarkInfo.WatermarkTextSize();
        // The text size is read from textSize, which getGenerateTextBitmap fills in; it is the
        // drawn size, with no zoom.
        Bitmap watermarkBitmap = BMPUtil.getGenerateTextBitmap(textInfo, textSize);
        int imageWidth = textSize.mTextWidth;
        int imageHeight = textSize.mTextHeight;

        if( watermarkBitmap==null ){
            return true;
        }

        mImageBuffer.clear();
        watermarkBitmap.copyPixelsToBuffer(mImageBuffer);
        mImageBuffer.position(0);

        if( mWidth == imageWidth && mHeight == imageHeight ){
            GLUtil.updateTextureData(false,mTextureId,imageWidth,imageHeight,GLES20.GL_RGBA,mImageBuffer);
        }else{
            GLUtil.updateTextureData(true, mTextureId, imageWidth, imageHeight, GLES20.GL_RGBA, mImageBuffer);
            setWatermarkSize(imageWidth, imageHeight);
        }

        // Position and angle are reapplied on every call, but the matrix is rebuilt only when they
        // change.
        setWatermarkOffset(textInfo.mInitPosition);
        setWatermarkRotateAngle(textInfo.mRotateAngle);

        needDraw = true;
        return needDraw;
    }

    /**
     * Rebuilds the matrix only when dirty, then draws the two-triangle quad with the current
     * texture. It unbinds texture, program and attribute arrays afterwards, but leaves GL_BLEND
     * enabled.
     */
    private void drawWatermark(){
        if(mShouldUpdateMatrix){
            updateMvpMatrixProjection();
            mShouldUpdateMatrix = false;
        }

        GLUtil.checkGlError(TAG, "draw start");

        GLES20.glEnable(GLES20.GL_BLEND);
        // Source colour is added unscaled over destination * (1 - alpha), which suits colours
        // already multiplied by alpha, as Android Bitmap pixels are by default.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        GLES20.glUseProgram(mProgramHandle);
        GLUtil.checkGlError(TAG, "glUseProgram");

        // Texture unit 0 matches the value given to uTexture below.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
        GLES20.glUniform1i(muTextureLoc, 0);
        GLUtil.checkGlError(TAG, "glBindTexture");

        // Copy the model / view / projection matrix over.
        GLES20.glUniformMatrix4fv(muMVPMatrixLoc, 1, false, mMVPMatrix, 0);
        GLUtil.checkGlError(TAG, "glUniformMatrix4fv");

        // enable position arrays and copy vertex data into it
        GLES20.glEnableVertexAttribArray(maPositionLoc);
        GLUtil.checkGlError(TAG, "glEnableVertexAttribArray");
        // The vertex data comes from client-side buffers, so no GL_ARRAY_BUFFER may be bound when
        // this runs.
        GLES20.glVertexAttribPointer(maPositionLoc, mCoordsPerVertex,
                GLES20.GL_FLOAT, false, mVertexStride, RECTANGLE_VERTEXS);
        GLUtil.checkGlError(TAG, "glVertexAttribPointer");

        // enable texture arrays and copy texture data into it
        GLES20.glEnableVertexAttribArray(maTexCoordLoc);
        GLUtil.checkGlError(TAG, "glEnableVertexAttribArray");
        GLES20.glVertexAttribPointer(maTexCoordLoc, 2,
                GLES20.GL_FLOAT, false, mTexCoordStride, RECTANGLE_TEX_BUF);
        GLUtil.checkGlError(TAG, "glVertexAttribPointer");

        // 4 vertices as a triangle strip give 2 triangles covering the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mVertexCount);
        GLUtil.checkGlError(TAG, "glDrawArrays");

        // Disabling the arrays and unbinding the texture and program keeps them from leaking into
        // later draws in the same context.
        GLES20.glDisableVertexAttribArray(maPositionLoc);
        GLES20.glDisableVertexAttribArray(maTexCoordLoc);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }
}

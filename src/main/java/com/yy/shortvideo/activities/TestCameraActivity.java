/*
 * Camera preview screen that records to an MP4 file, tints each camera frame with a tone-curve
 * filter and draws two moving stickers on decoded frames. The preview runs only between onResume
 * and onPause, and the record button switches on what the view reports rather than on its label.
 * The curve filter is created from the first camera frame, then used for every later frame, and
 * torn down when filtering finishes, so the next frame builds a fresh one. Stickers are loaded
 * once into the shared watermark manager in onCreate, drawn on every decoded frame, and released
 * when decoding ends.
 */
package com.yy.shortvideo.activities;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.yy.shortvideo.R;
import com.yy.shortvideo.callback.VideoCameraFilterCallback;
import com.yy.shortvideo.callback.VideoDecodeFrameCallback;
import com.yy.shortvideo.filters.videofilter.VideoCurveFilter;
import com.yy.shortvideo.filters.watermark.WatermarkFilterMangaer;
import com.yy.shortvideo.filters.watermark.WatermarkInfo;
import com.yy.shortvideo.mediacodec.camera.CameraSurfaceView;
import com.yy.shortvideo.mediacodec.opengl.OutputSurface;
import com.yy.shortvideo.model.ApplicationManager;
import com.yy.shortvideo.utils.RgbCurveFileUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * 类TestCameraActivity.java的实现描述：试验性代码类
 */
public class TestCameraActivity extends Activity implements VideoCameraFilterCallback ,VideoDecodeFrameCallback{

    private static final String TAG = "VideoDecodeFrameCallback";
    /**
     * Resolved once when the class loads, so the record path follows whatever app folder the
     * application manager reports at that moment.
     */
    private static final String RECODE_FILE=ApplicationManager.getInstance().getAppFolderName()+"/record.mp4";
    private static final float RECTANGLE_TEX_COORDS[] = {0.0f,0.0f,1.0f,0.0f,0.0f,1.0f,1.0f,1.0f};
    private CameraSurfaceView mVideoSurface = null;
    private boolean mChangeZoom = false;
    private Button mRecordBtn=null;
    private VideoCurveFilter mBaseFilter=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_testcamera);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        RelativeLayout relativeLayout=(RelativeLayout)findViewById(R.id.eglCameraRelative);
        // The activity implements both callback interfaces, so it is passed for each of them.
        mVideoSurface=new CameraSurfaceView(TestCameraActivity.this,480,480,0,this,this,null);
        // Integer math multiplies before dividing, so a 1080-pixel-wide screen gives a 1080 x 1440
        // view and no precision is lost to an early division.
        RelativeLayout.LayoutParams mediaParams=new RelativeLayout.LayoutParams(screenWidth,screenWidth*4/3);
        mVideoSurface.setLayoutParams(mediaParams);
        relativeLayout.addView(mVideoSurface);
        mRecordBtn=(Button)findViewById(R.id.cameraRecordBtn);
        mRecordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The branch is chosen from the view's own recording state, so the label is just
                // kept in step with it.
                if(mVideoSurface.isCameraRecording()){
                    mVideoSurface.stopMovieRecording();
                    mRecordBtn.setText("开始录制");
                }else{
                    mVideoSurface.startMovieRecording(RECODE_FILE);
                    mRecordBtn.setText("停止录制");
                }
            }
        });

        Button ChangeCamera = (Button) findViewById(R.id.cameraChangeCameraBtn);
        ChangeCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        Button ChangeLight = (Button) findViewById(R.id.cameraChangeLightBtn);
        ChangeLight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        Button ChangeZoom = (Button) findViewById(R.id.cameraChangeZoomBtn);
        ChangeZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        //add a gif watermark
        {

            // The watermark manager is a process-wide singleton, so it is emptied before this
            // screen's two stickers are added.
            WatermarkFilterMangaer.getInstance().clearAllEffect();
            WatermarkInfo.WatermarkGifStickerInfo info = new WatermarkInfo.WatermarkGifStickerInfo();
            info.mBeginTimeMs = 0;
            info.mEndTimeMs = -1;
            info.mZoomScale = 1.0;
            info.mWatermarkImageName= "sticker/gif_sun.gif";
            // The GIF sticker starts at (100, 100) and has a three-point move path: (480, 0), then
            // (240, 340), then (0, 0).
            info.mInitPosition = new Point(100, 100);
            ArrayList<Point> arrayList=new ArrayList<>();
            arrayList.add(new Point(480, 0));
            arrayList.add(new Point(240, 340));
            arrayList.add(new Point(0, 0));
            info.mWatermarkMovePath=arrayList;
            WatermarkFilterMangaer.getInstance().addWatermarkInfo(info);
        }
        //add an png watermark
        {
            WatermarkInfo.WatermarkPngsStickerInfo info = new WatermarkInfo.WatermarkPngsStickerInfo();
            info.mBeginTimeMs = 0;
            // 11 * 1000 * 1000 evaluates to 11,000,000, which fits easily in an int.
            info.mEndTimeMs = 11 * 1000 * 1000;
            info.mZoomScaleX = 0.5;
            info.mZoomScaleY = 0.5;
            info.mInitPosition = new Point(100, 100);
            ArrayList<Point> arrayList=new ArrayList<>();
            arrayList.add(new Point(0, 0));
            // The PNG sticker walks the same three points as the GIF sticker, in the reverse
            // order.
            arrayList.add(new Point(240, 340));
            arrayList.add(new Point(480, 0));
            ArrayList<String> list = new ArrayList<>();
            list.add("pngs/gif0000.png");
            list.add("pngs/gif0001.png");
            list.add("pngs/gif0002.png");
            list.add("pngs/gif0003.png");
            list.add("pngs/gif0004.png");
            info.mPngWatermarkArray = list;
            // Five frames spaced 40 apart give one full animation cycle of 200 in the unit of this
            // interval.
            info.mPngFrameInterval = 40;
            info.mWatermarkMovePath=arrayList;
            WatermarkFilterMangaer.getInstance().addWatermarkInfo(info);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        mVideoSurface.startCameraPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mVideoSurface.stopCameraPreview();
        // Resetting the label here keeps it in step after the preview stops; the click handler
        // still decides from isCameraRecording, not from this text.
        mRecordBtn.setText("开始录制");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onVideoCameraDataFilterProcess(ByteBuffer frame, int frameWidth, int frameHeight) {


        // The filter is built on the first frame because this is the first point where the frame
        // size is known. Curve data is read from the asset before init, and both the projection
        // and the frame size use the camera frame's dimensions.
        if(mBaseFilter==null){
            ArrayList<PointF[]> curves= RgbCurveFileUtil.getRgbData(this,"filter/bailu.acv");
            mBaseFilter=new VideoCurveFilter(false);
            mBaseFilter.setRgbData(curves);
            mBaseFilter.init();
            mBaseFilter.initProjection(frameWidth,frameHeight);
            mBaseFilter.updateFrameSize(frameWidth,frameHeight);
        }
        mBaseFilter.drawFrame(frame, frameWidth, frameHeight);

    }
    @Override
    public void onVideoCameraFilterFinished() {
        // Because of the null check a repeated finish call does nothing, and clearing the field
        // makes the next camera frame rebuild the filter.
        if(mBaseFilter!=null){
            mBaseFilter.destroy();
            mBaseFilter=null;
        }
    }


    @Override
    public void preFrameDecoded(OutputSurface outputSurface) {

    }

    @Override
    public void onFrameDecoded(OutputSurface outputSurface) {
        // Called for every decoded frame with the surface's projection matrix and size, then each
        // sticker is drawn for the frame's presentation time in microseconds.
        WatermarkFilterMangaer.getInstance().buildOnce(outputSurface.getProjectionMatrix(),outputSurface.getWidth(),outputSurface.getHeight());
        WatermarkFilterMangaer.getInstance().drawWatermarkFrameFilters(outputSurface.getPresentationTimeUs());
    }

    @Override
    public void onDecodeFinished() {
        // Watermark resources are freed once the decode stream ends.
        WatermarkFilterMangaer.getInstance().release();

    }
}

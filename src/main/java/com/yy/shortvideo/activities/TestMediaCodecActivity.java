/*
 * Test screen that plays a fixed video file through a gray filter, loops an asset MP3 while
 * writing its decoded chunks to an AAC file, and handles decoded frames from a video-processing
 * job. Each processed frame is cropped, stamped with a PNG sticker, and read back as a bitmap. The
 * bitmap and any result text are sent through mHandler, which then updates the ImageView or shows
 * a toast. State shared across calls: the first-click flag for the video, mAudioRecording plus the
 * player and encoder for the audio test, and a lazily built gray filter that is destroyed when
 * frame filtering finishes.
 */
package com.yy.shortvideo.activities;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.yy.shortvideo.R;
import com.yy.shortvideo.callback.AudioDecodeCallback;
import com.yy.shortvideo.callback.ProgressDialogCancelCallback;
import com.yy.shortvideo.callback.VideoDecodeFrameCallback;
import com.yy.shortvideo.callback.VideoFrameFilterCallback;
import com.yy.shortvideo.callback.VideoProcessCallback;
import com.yy.shortvideo.filters.CropFrameFilter;
import com.yy.shortvideo.filters.videofilter.VideoGrayFilter;
import com.yy.shortvideo.filters.watermark.WatermarkFilterMangaer;
import com.yy.shortvideo.filters.watermark.WatermarkInfo;
import com.yy.shortvideo.mediacodec.VideoProcessor;
import com.yy.shortvideo.mediacodec.audio.MediaCodecAudioEncoder;
import com.yy.shortvideo.mediacodec.audio.audioplayer.AdvancedAudioPlayer;
import com.yy.shortvideo.mediacodec.audio.audiorecoder.AudioDataCollector;
import com.yy.shortvideo.mediacodec.audio.audiorecoder.AudioEncodeHelper;
import com.yy.shortvideo.mediacodec.movieplayer.VideoPlaySurfaceView;
import com.yy.shortvideo.mediacodec.opengl.OutputSurface;
import com.yy.shortvideo.model.ApplicationManager;
import com.yy.shortvideo.utils.Log;
import com.yy.shortvideo.utils.OnSingleClickListener;
import com.yy.shortvideo.utils.ProgressDialogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class TestMediaCodecActivity extends BaseActivity implements VideoDecodeFrameCallback,VideoFrameFilterCallback,VideoProcessCallback{

    private static final String TAG = "BaseActivity";
    private static final int MSG_GETAPICTURE = 0;
    private static final int MSG_TOAST = 1;
    private static final int MSG_UPDATETIME = 2;

    private VideoPlaySurfaceView mVideoView;
    private ImageView bmpImage;
    private EditText frameNoEdit;
    /**
     * Static and direct, filled by readYuvDataFromAssetFile and left positioned at 0 for whichever
     * code reads it.
     */
    public static ByteBuffer mYuvByteBuffer = null;
    private static final String videoUrl = "/storage/sdcard0/DCIM/test.mp4";
    private String encodeToPath=ApplicationManager.getInstance().getTempVideoName();
    private WatermarkInfo.WatermarkGifStickerInfo gifInfo=null;
    private WatermarkInfo.WatermarkGifStickerInfo gifInfo2=null;
    private WatermarkInfo.WatermarkGifStickerInfo gifInfo3=null;
    private WatermarkInfo.WatermarkTextInfo gifInfo4=null;
    private int mEncodeType=1;
    private VideoGrayFilter mBaseFilter=null;
    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_test_mediacodec);

            // All four buttons share one listener, which dispatches on the clicked view's id.
            findViewById(R.id.button).setOnClickListener(buttonHandler);
            findViewById(R.id.buttonDemo).setOnClickListener(buttonHandler);
            findViewById(R.id.cameraBtn).setOnClickListener(buttonHandler);
            findViewById(R.id.moviePlay).setOnClickListener(buttonHandler);
            ((Button) findViewById(R.id.buttonDemo)).setText("mediacodec");
            mVideoView = (VideoPlaySurfaceView) findViewById(R.id.surfaceView);
            // With this callback set, each frame the view plays passes through
            // onVideoFrameFilterProcess.
            mVideoView.setVideoFrameFilterCallback(this);
            bmpImage = (ImageView) findViewById(R.id.imageView);
            frameNoEdit = (EditText) findViewById(R.id.frame_no);

       {
           {
               // The shared watermark manager is cleared before the single PNG sticker is added,
               // so only this sticker is registered for this screen.
               WatermarkFilterMangaer.getInstance().clearAllEffect();
               WatermarkInfo.WatermarkPngsStickerInfo info = new WatermarkInfo.WatermarkPngsStickerInfo();
               info.mBeginTimeMs = 0;
               // 11 * 1000 * 1000 = 11,000,000.
               info.mEndTimeMs = 11 * 1000 * 1000;
               info.mZoomScaleX = 0.5;
               info.mZoomScaleY = 0.5;
               info.mInitPosition = new Point(100, 100);
               ArrayList<Point> arrayList=new ArrayList<>();
               arrayList.add(new Point(0, 0));
               arrayList.add(new Point(240, 340));
               arrayList.add(new Point(480, 0));
               ArrayList<String> list = new ArrayList<>();
               list.add("sticker/png1/gif0000.png");
               list.add("sticker/png1/gif0001.png");
               list.add("sticker/png1/gif0002.png");
               list.add("sticker/png1/gif0003.png");
               list.add("sticker/png1/gif0004.png");
               info.mPngWatermarkArray = list;
               // Five frames at an interval of 40 make a 200-unit animation cycle.
               info.mPngFrameInterval = 40;
               info.mWatermarkMovePath=arrayList;
               WatermarkFilterMangaer.getInstance().addWatermarkInfo(info);
           }
       }
    }

    MediaCodecAudioEncoder aacEncoder;
    AudioEncodeHelper audioEncoder;
    AdvancedAudioPlayer audioPlayer;
    /**
     * Works as a toggle. The first call creates a looping player, points it at the MP3 asset,
     * creates the AAC encoder and starts playback. The next call stops the player and clears the
     * flag.
     */
    private void testAudio(){
        if (!mAudioRecording) {
            // The flag is set before the try block, so if opening the asset or creating the
            // encoder throws, it stays true and the next call takes the stop branch.
            mAudioRecording = true;
            audioPlayer=new AdvancedAudioPlayer();
            audioPlayer.setAudioDecodeCallback(mAudioDecodeCallback);
            audioPlayer.setLooping(true);
            try{
                AssetFileDescriptor fileDescriptor = getAssets().openFd("music/2/2003/Sunshine Girl - Moumoon.mp3");
                // The start offset and length select the asset's bytes inside the shared APK
                // descriptor, which is why all three values are passed and not the descriptor
                // alone.
                audioPlayer.setDataSource(fileDescriptor.getFileDescriptor(),fileDescriptor.getStartOffset(),fileDescriptor.getLength());
                fileDescriptor.close();
                // The encoder is created before play() so that decodeAFrame already has a target
                // when the first chunk arrives; 44100 and 2 are its format arguments.
                aacEncoder=new MediaCodecAudioEncoder(aacFile,44100,2);
                audioPlayer.play();
            }catch (Exception e){
                Log.e(TAG,"failed to play audio:",e);
            }

        } else {
            audioPlayer.stop();
            mAudioRecording = false;
        }
    }

    AudioDecodeCallback mAudioDecodeCallback=new AudioDecodeCallback() {
        @Override
        public void preStart() {

        }

        @Override
        public void onPause() {

        }

        @Override
        public void onRestart() {

            Log.e(TAG, "restart");
        }

        @Override
        public void decodeAFrame(byte[] frame, long pts_us) {
            try {
                // Each decoded chunk is written whole. A failed write is logged and dropped, so
                // playback carries on.
                aacEncoder.writeChunk(frame,0,frame.length);
            }catch  (Exception e){
                Log.e(TAG,"write error:",e);
            }
        }

        @Override
        public void decodeFinished() {

            Log.e(TAG, "stop");
            try {
                // finishWriting runs before close, so the file is finalized before the encoder is
                // shut.
                aacEncoder.finishWriting();
                aacEncoder.close();
            }catch (Exception e){
                Log.e(TAG,"ddd,",e);
            }
        }
    };

    private AudioEncodeHelper mEncoder=null;
    private AudioDataCollector mAduioCollector=null;
    private boolean mAudioRecording=false;
    String aacFile="/storage/sdcard0/DCIM/ShortVideo/TempDir/test_audio.aac";
    String aacTempFile="/storage/sdcard0/DCIM/ShortVideo/TempDir/test_audio1.aac";
    String m4aFile="/storage/sdcard0/DCIM/ShortVideo/TempDir/test_audio.m4a";


    OnSingleClickListener buttonHandler = new OnSingleClickListener() {
        @Override
        public void onClicked(View v) {
            int id = v.getId();

            // The first click sets the source, prepares and starts the video. Every later click
            // pauses the video if it is playing and resumes it otherwise.
            if (id == R.id.button) {

                // the first click opens and starts the test video
                if(first){
                    first=false;
                    mVideoView.setDataSource(videoUrl);
                    mVideoView.prepare();
                    mVideoView.start();
                } else if (mVideoView.isPlaying()) {
                    mVideoView.pause();
                } else {
                    mVideoView.start();
                }
            } else if (id == R.id.buttonDemo) {
                // Jumps playback to position 11000 of the already-loaded video.
                mVideoView.seekTo(11000);

            } else if (id == R.id.cameraBtn) {
                testAudio();

            }else if(id==R.id.moviePlay){
                // The player exists only after the audio test has been started once, so before
                // that this button does nothing.
                if(audioPlayer!=null){
                    if(audioPlayer.isPlaying()){
                        audioPlayer.pause();
                    }else{
                        audioPlayer.play();
                    }
                }
            }
        }
    };

    long startPosMs=0;
    boolean first=true;
    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "on resume");
    }

    @Override
    protected void onPause() {
        super.onPause();


    }


    /**
     * Shows a progress dialog whose cancel action terminates the processor, then processes the
     * fixed video into the temp path at 480 x 640 with this activity as both the frame and the
     * result callback.
     */
    private void test() {
        ProgressDialogUtil.getInstance().showProgressDialog(this,mHandler,null,mProgressDialogCancelCallback);
        VideoProcessor.getInstance().process(videoUrl, encodeToPath,480,640,this, this);
    }

    @Override
    public void onVideoProcessFinished(final boolean success,final Object obj){
        Log.e(TAG,"close dialog");
        // The dialog is closed directly, but the toast text is handed to mHandler, so the toast is
        // shown from the handler's thread. On success the message is the output text with obj
        // appended.
        ProgressDialogUtil.getInstance().closeProgressDialog();
        Message msg=new Message();
        if(success) {
            msg.obj="Output file at:"+obj;
        }else{
            msg.obj="Failed to generate mp4";
        }
        msg.what=MSG_TOAST;
        mHandler.sendMessage(msg);
    }
    @Override
    protected void onDestroy() {
        // The video view is released before the base class tears down, and a running audio
        // test is stopped, which finishes its encoder.
        mVideoView.release();
        if (mAudioRecording) {
            testAudio();
        }
        super.onDestroy();
    }



    @Override
    public void onVideoFrameFilterProcess(ByteBuffer frame, int frameWidth, int frameHeight, int viewWidth, int viewHeight) {

        // Built lazily on the first frame. Its projection and frame size use the view dimensions,
        // while each drawFrame call receives the frame's own dimensions.
        if(mBaseFilter==null){
            mBaseFilter=new VideoGrayFilter(false);
            mBaseFilter.init();
            mBaseFilter.initProjection(viewWidth,viewHeight);
            mBaseFilter.updateFrameSize(viewWidth,viewHeight);

        }
        mBaseFilter.drawFrame(frame, frameWidth, frameHeight);

    }

    @Override
    public void preFrameDecoded(OutputSurface outputSurface) {

    }

    @Override
    public void onVideoFrameFilterFinished() {
        // Destroying the filter and clearing the field makes the next filtered frame build a new
        // gray filter.
        if(mBaseFilter!=null){
            mBaseFilter.destroy();
            mBaseFilter=null;
        }
    }
    /**
     * Created together with the activity. It shows bitmaps in the ImageView and text as long
     * toasts, ignores messages whose obj is null, and drops any other message code.
     */
    private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GETAPICTURE:
                Bitmap bitmap = (Bitmap)msg.obj;
                if (bitmap != null) {
                    bmpImage.setImageBitmap(bitmap);
                }
				break;
            case MSG_TOAST:
                String showMsg = (String) msg.obj;
                if (showMsg != null) {
                    Toast.makeText(TestMediaCodecActivity.this, showMsg, Toast.LENGTH_LONG).show();
                }
                break;

			default:
				break;
			}
		};
	};

    ProgressDialogCancelCallback mProgressDialogCancelCallback=new ProgressDialogCancelCallback() {
        @Override
        public void onCancel() {
            // Cancelling the dialog stops the shared processor job.
            VideoProcessor.getInstance().terminate();

        }
    };

    @Override
    public void onDecodeFinished() {
        // When decoding ends, the crop filter's resources are released first and then the
        // watermark manager's.
        CropFrameFilter.getInstance().release();
        {
            WatermarkFilterMangaer.getInstance().release();
        }

    }

    @Override
    public void onFrameDecoded(OutputSurface outputSurface) {
        {
           // The crop is drawn only when initOnce returns true; its numeric arguments are passed
           // through unchanged.
           if( CropFrameFilter.getInstance().initOnce(outputSurface,0,380,100,640))
           {
               CropFrameFilter.getInstance().drawFrame(outputSurface);
           }

        }

        {
            // Stickers are drawn after the crop pass on every frame, timed by the frame's
            // presentation time in microseconds.
            WatermarkFilterMangaer.getInstance().buildOnce(outputSurface.getProjectionMatrix(),outputSurface.getWidth(),outputSurface.getHeight());
            WatermarkFilterMangaer.getInstance().drawWatermarkFrameFilters(outputSurface.getPresentationTimeUs());
        }

        // The frame is read back after both passes and posted through mHandler rather than set
        // directly, so the ImageView is updated on the handler's thread.
        Bitmap bmp = outputSurface.getFrameBmp();
        Message msg=new Message();
        msg.obj=bmp;
        msg.what=MSG_GETAPICTURE;
        mHandler.sendMessage(msg);

        // The progress text shows the presentation time divided by 1000; for example, 2,500,000 us
        // shows as 2500.
        ProgressDialogUtil.getInstance().updateProgress("正在处理第"+outputSurface.getPresentationTimeUs()/1000+"毫秒视频");
    }

    /**
     * Reads the stream in 4096-byte chunks until read returns -1, so an empty stream yields an
     * empty array. The stream is left open for the caller.
     */
    public static byte[] inputStream2Byte(InputStream inStream)
            throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len = -1;
        while ((len = inStream.read(buffer, 0, 4096)) != -1) {
            outStream.write(buffer, 0, len);
        }
        return outStream.toByteArray();
    }

    public void readYuvDataFromAssetFile() {
        try {
            InputStream ins = getResources().getAssets().open("image_640_480.yuv");
            byte[] data = inputStream2Byte(ins);
            Log.e("video", "-----------------image byte = " + data.length);
            // A direct buffer sized to the asset's bytes. Calling rewind after put sets the
            // position back to 0, so readers see the whole image.
            mYuvByteBuffer = ByteBuffer.allocateDirect(data.length);
            mYuvByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            mYuvByteBuffer.put(data);
            mYuvByteBuffer.rewind();
        }
        catch (IOException e) {

        }
    }

    public void openMoviePlayActivity() {

    }

    public void openCameraActivity() {
        Intent intent=new Intent();
        intent.setClass(this,TestCameraActivity.class);
        // 启动一个新的Activity
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}

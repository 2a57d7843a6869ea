/*
 * Shows the user's local videos in a list, with not-yet-uploaded ones first, and connects each to
 * MyVideoService. onCreateView builds the list, registers a receiver for upload-done broadcasts,
 * and starts a thread that scans, sorts and posts the videos to a Handler. A VideoInfo passed in
 * the arguments is then queued for upload. The field infos is shared with MyVideosAdapter and
 * restructured by the Handler, while the receiver updates entry statuses in place. The service's
 * upload priority is raised when the view is built and lowered on destroy.
 */
package com.yy.shortvideo.activities;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.yy.shortvideo.R;
import com.yy.shortvideo.adapters.MyVideosAdapter;
import com.yy.shortvideo.callback.VideoUploadActionCallback;
import com.yy.shortvideo.entity.VideoInfo;
import com.yy.shortvideo.model.ScreenManager;
import com.yy.shortvideo.model.ShareModel;
import com.yy.shortvideo.services.MyVideoService;
import com.yy.shortvideo.utils.Log;
import com.yy.shortvideo.utils.MediaStoreUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MyVideosFragment extends Fragment implements View.OnClickListener,VideoUploadActionCallback {

	private final static String TAG = "MyVideosFragment";
	private final static int MSG_GETVIDEOINFOS_FINISHED = 0;
	private final static int MSG_SCANVIDEO_FINISHED = 1;
	private final static int MSG_UPDATE_VIEW = 2;
	private final static int MSG_REMOVE_UPLOAD = 3;
	private final static int MSG_UPLOAD_SUCCESS = 4;
	private final static int MSG_DELETE_VIDEO = 5;
	private final static int MSG_SHOW_NO_VIDEO_TIPS = 6;
	protected TextView novideoTips;
	protected Map<String,ArrayList<ShareModel.ShareType>> shareTypes ;

	private boolean mIsScanSucceed = true;

	private Context mContext;
	private MyVideoProcessReceiver myVideoProcessReceiver;
	protected View topView;
	private VideoInfo mVideoInfo;
	/**
	 * Same list object the adapter is built with; refilled and edited in place, never reassigned.
	 */
	private List<VideoInfo> infos = new ArrayList<VideoInfo>();
	protected MyVideosAdapter mVideoadapter;
	private ListView mVideoListView;
	/**
	 * Height in dp of the blank list footer, converted to pixels through ScreenManager.dpToPx.
	 */
	private final int  mListViewFootHeight = 70 ;//单位是dp

	private Handler mHandler = new Handler(){

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {

			// Activity context used for the toasts, read when each message is handled.
			final Context ctx = MyVideosFragment.this.getActivity();
			switch (msg.what) {

				case MSG_GETVIDEOINFOS_FINISHED:
				{
					List<VideoInfo> infos = (List<VideoInfo>) msg.obj;
					// The list is refilled rather than replaced, so the adapter keeps the same
					// object; msg.obj is the scan thread's own list.
					MyVideosFragment.this.infos.clear() ;
					for (VideoInfo info : infos) {
						MyVideosFragment.this.infos.add(info);
					}
					mVideoadapter.notifyDataSetChanged();
					break;
				}
				case MSG_SCANVIDEO_FINISHED:
				{
					break;
				}
				case MSG_UPDATE_VIEW:
				{
					// The receiver has already changed the status in place; this only resets the
					// selection and redraws.
					mVideoadapter.resetCurrentSelectedPos();
					mVideoadapter.notifyDataSetChanged();
					break;
				}
				case MSG_REMOVE_UPLOAD:
				// Remove and delete share one path: the entry leaves the list only after its file
				// is deleted, so a failed delete or a missing file keeps the row and shows a
				// toast.
				case MSG_DELETE_VIDEO:
					VideoInfo info = (VideoInfo) msg.obj;
					if (info != null){
						File file = new File(info.getVideoLocalPath());
						if (file.exists()){
							if (file.delete()){
								int index = MyVideosFragment.this.infos.indexOf(info);
								MyVideosFragment.this.infos.remove(info);
								mVideoadapter.resetCurrentSelectedPos();
								mVideoadapter.setForceReload(true);
								mVideoadapter.notifyDataSetChanged();
								// After a successful delete, the media store record goes too, and
								// the no-video tip appears once the list is empty.
								MediaStoreUtil.deleteMediaData(getActivity(), info);
								if (infos.isEmpty()) {
									novideoTips.setVisibility(View.VISIBLE);
									novideoTips.bringToFront();
								}
							}else{
                                Log.e(TAG, "delete file failed" + info.getVideoLocalPath());
                                Toast.makeText(ctx, ctx.getResources().getString(R.string.sv_myvideo_delete_failed), Toast.LENGTH_SHORT).show();
							}
						}else{
                            Toast.makeText(ctx, ctx.getResources().getString(R.string.sv_myvideo_delete_failed), Toast.LENGTH_SHORT).show();
						}
					}

					break;
	            case MSG_UPLOAD_SUCCESS:
	            {
	            	VideoInfo successToUploadInfo = (VideoInfo) msg.obj;
	            	// Removing and re-inserting moves the entry, whose status the receiver already
	            	// set to uploaded. Example: for [A pending, B pending, C uploaded] where A
	            	// succeeds, removal gives [B, C]; C is the first uploaded entry, at index 1,
	            	// so A goes there, giving [B, A, C].
	            	MyVideosFragment.this.infos.remove(successToUploadInfo);
	            	addVideoToTop(successToUploadInfo);
	                mVideoadapter.resetCurrentSelectedPos();
	            	mVideoadapter.notifyDataSetChanged();
					break;
	            }
	            case MSG_SHOW_NO_VIDEO_TIPS:
	            	// bringToFront puts the tip above the list in its parent's drawing order.
	            	novideoTips.setVisibility(View.VISIBLE);
	            	novideoTips.bringToFront();
	            	break;
				default:
					break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		topView = inflater.inflate(R.layout.my_videos, null);
		mVideoListView = (ListView) topView.findViewById(R.id.listView);
		novideoTips = (TextView) topView.findViewById(R.id.noVideoTips);
		mContext = getActivity();

		final View footView = new View(getActivity());
		// Blank spacer row of 70 dp after the last video.
		footView.setLayoutParams( new AbsListView.LayoutParams(	AbsListView.LayoutParams.FILL_PARENT, ScreenManager.getInstance().dpToPx(mListViewFootHeight)));
		// The footer is not selectable and is added before setAdapter, as older ListView versions
		// require.
		mVideoListView.addFooterView(footView,null,false);
		mVideoadapter = new MyVideosAdapter(getActivity(), infos, this,mVideoListView);
		mVideoListView.setAdapter(mVideoadapter);
		mVideoListView.setOnScrollListener(mVideoadapter);

		// 注册传输广播
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MyVideoService.ACTION_UPLOAD_DONE);
		myVideoProcessReceiver = new MyVideoProcessReceiver();
		// From API 33 on, the receiver is registered as not exported, so other apps' broadcasts do
		// not reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(myVideoProcessReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(myVideoProcessReceiver, intentFilter);
		}

		Thread scanThread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						// 通过扫描文件获取最新的视频文件列表
						List<VideoInfo> infos =  MediaStoreUtil.getMyVideoList(getActivity());
						// An empty scan shows the tip but still posts the empty list below.
						if (infos.isEmpty())
						{
							Message message = new Message();
							message.what = MSG_SHOW_NO_VIDEO_TIPS;
							mHandler.sendMessage(message);
						}
						
						// Two passes split by status keep each group in scan order. Example:
						// scanning [A uploaded, B pending, C uploaded, D pending] gives [B, D, A,
						// C].
						List<VideoInfo> notUploadInfos = new ArrayList<VideoInfo>();
						List<VideoInfo> uploadedInfos = new ArrayList<VideoInfo>();
						for (VideoInfo videoInfo : infos) {
							if (videoInfo.getStatus() == VideoInfo.VIDEO_STATUS_UPLOADSUCCESS) {//状态2：已上传成功
								uploadedInfos.add(videoInfo);
							}else {
								
								notUploadInfos.add(videoInfo);
							}
						}
						
						infos.clear();
						for (VideoInfo videoInfo : notUploadInfos) {//未上传成功的
							infos.add(videoInfo);
						}
						
						for (VideoInfo videoInfo : uploadedInfos) {//已经上传成功的
							infos.add(videoInfo);
						}
						
						Message message = new Message();
						message.obj = infos;
						message.what = MSG_GETVIDEOINFOS_FINISHED;
						mHandler.sendMessage(message);

						//从Arguments获取VideoInfo信息，添加新拍摄的视频记录
						Bundle data = MyVideosFragment.this.getArguments();
						if (data != null) {
							mVideoInfo = data.getParcelable("videoinfo");
							if (mVideoInfo != null){
								addVideoToUploadServices(mVideoInfo);
							}
						}else {
							mVideoInfo = null;
						}
					}
				});
				scanThread.start();
				// Raises the service's upload priority while this list exists; onDestroy lowers it
				// to MIN_PRIORITY.
				adjustUploadThreadPriority(Thread.NORM_PRIORITY);

		topView.findViewById(R.id.btn_setting).setOnClickListener(this);
		return topView;
	}

	private void adjustUploadThreadPriority(int priotiry) {
		Intent intent = new Intent(mContext, MyVideoService.class);
		// The Message extra is 1 with a priority here, unlike the 0 with a videoInfo that
		// addVideoToUploadServices sends.
		intent.putExtra("Message", 1);
		intent.putExtra("priority", priotiry);
		mContext.startService(intent);
	}

	protected void addVideoToTop(VideoInfo successToUploadInfo) {
		// Inserts before the first uploaded entry, so a newly uploaded video heads the uploaded
		// group; with none uploaded, it goes at the end, after all pending ones.
		int firstVideoPos = -1;
		for (int i = 0; i < infos.size(); i++) {
			if (infos.get(i).getStatus() == VideoInfo.VIDEO_STATUS_UPLOADSUCCESS) {
				firstVideoPos = i;
				break;
			}
		}

		if (firstVideoPos == -1) {
			infos.add(successToUploadInfo);
		}else {
			infos.add(firstVideoPos,successToUploadInfo);
		}
	}
	
	public void addVideoToUploadServices(VideoInfo videoInfo)
	{
		Intent intent =  new Intent(getActivity(),MyVideoService.class) ;
		intent.putExtra("Message", 0) ;
		intent.putExtra("videoInfo", videoInfo) ;
		getActivity().startService(intent);
	}

	public class MyVideoProcessReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
            String videoId = intent.getStringExtra("videoId");
            // A missing status extra reads as -1.
            int status = intent.getIntExtra("videoStatus", -1);
            Log.i(TAG, "receive videoId:" + videoId);
            VideoInfo videoInfo = getVideoById(videoId);
            // Broadcasts for ids not in the list are ignored.
            if (videoInfo != null) {
                if (status == VideoInfo.VIDEO_STATUS_UPLOADSUCCESS) {
                    // Status and URLs are written before the message is sent, so the handler
                    // already sees the entry as uploaded when it moves it.
                    videoInfo.setStatus(VideoInfo.VIDEO_STATUS_UPLOADSUCCESS);
                    String videoUrl = intent.getStringExtra("videoUrl");
                    String frontPageUrl = intent.getStringExtra("videoFrontPageUrl");
                    String publishTime = intent.getStringExtra("publishTime");

                    videoInfo.setVideoUrl(videoUrl);
                    videoInfo.setFrontPageUrl(frontPageUrl);
                    videoInfo.setPublishTime(publishTime);

					Message message = new Message();
					message.what = MSG_UPLOAD_SUCCESS;
					message.obj = videoInfo;
					mHandler.sendMessage(message);
                } else {
                    // Other statuses redraw only when the value changed, so repeated broadcasts
                    // with the same status do not reset the selection.
                    if (videoInfo.getStatus() != status) {
                        videoInfo.setStatus(status);
                        mHandler.sendEmptyMessage(MSG_UPDATE_VIEW);
                    }
                }
            }
        }
    };



	public VideoInfo getVideoById(String videoId) {
		// Linear scan returning the first entry whose vid equals videoId, or null when none does.
		for (VideoInfo videoInfo : infos) {
			if (videoInfo.getVid().equals(videoId)) {
				return videoInfo;
			}
		}
		
		return null;
	}

	@Override
	public void OnRemoveUpload(VideoInfo videoInfo) {
		Message message = new Message();
		message.what = MSG_REMOVE_UPLOAD;
		message.obj = videoInfo;
		mHandler.sendMessage(message);
		
	}

	@Override
	public void OnReUpload(VideoInfo videoInfo) {
		// One random UUID names both files, as video_<uuid>.mp4 and img_<uuid>.jpg. Unlike remove
		// and delete, this goes straight to the service without mHandler.
		String name = UUID.randomUUID().toString();
		videoInfo.setVideoUrl("video_" + name + ".mp4");
		videoInfo.setFrontPageUrl("img_" + name + ".jpg");
		addVideoToUploadServices(videoInfo);
		
	}

	@Override
	public void OnDeleteVideo(VideoInfo videoInfo) {
		Message message = new Message();
		message.what = MSG_DELETE_VIDEO;
		message.obj = videoInfo;
		mHandler.sendMessage(message);
		
	}

	public void onClick(View v) {

		switch (v.getId()) {
		// Only the settings button is wired to this listener.
		case R.id.btn_setting:
			startActivity(new Intent(getActivity(), SettingActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
        if (myVideoProcessReceiver != null) {
            // Unregistered from the same activity it was registered with in onCreateView.
            getActivity().unregisterReceiver(myVideoProcessReceiver);
            myVideoProcessReceiver = null;
        }
		adjustUploadThreadPriority(Thread.MIN_PRIORITY);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Playback stops whenever the fragment pauses; pauseVideo does the same when MainActivity
		// switches to the home tab.
		mVideoadapter.pauseVideo();
	}

	public void pauseVideo() {

		mVideoadapter.pauseVideo();
	}



}

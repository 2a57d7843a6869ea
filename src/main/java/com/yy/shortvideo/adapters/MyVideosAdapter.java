/*
 * Lists the user's videos in two row layouts: uploaded videos with a square cover, inline
 * playback, sharing and a delete menu, and videos still waiting, uploading or failed, with retry
 * and delete. At most one row is selected for playback. Its index is in currentSelectedPos, and
 * its views are in the mCurrent* fields so that releasePreviousVideoView can restore its cover,
 * play button and time. pauseVideo saves the playback offset and playing state, and a later
 * onPrepared reads them back. Covers are read from the local video files on background threads,
 * scaled down, and posted back through the Handler. Each cover view is tagged with its row index,
 * so results for a row the view no longer shows are dropped.
 */
package com.yy.shortvideo.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;

import com.yy.shortvideo.R;
import com.yy.shortvideo.callback.VideoUploadActionCallback;
import com.yy.shortvideo.entity.VideoInfo;
import com.yy.shortvideo.model.ScreenManager;
import com.yy.shortvideo.model.ShareModel;
import com.yy.shortvideo.utils.BMPUtil;
import com.yy.shortvideo.utils.Log;
import com.yy.shortvideo.utils.OnSingleClickListener;
import com.yy.shortvideo.view.CustomDialog;
import com.yy.shortvideo.view.MenuPopupWindow;
import com.yy.shortvideo.view.RoundedImageView;
import com.yy.shortvideo.view.ShareItemView;
import com.yy.shortvideo.view.SharePopupWindow;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Scroll callbacks reach this adapter only if the list registers it as its OnScrollListener. Cover
 * loading after the first scroll depends on that registration.
 */
public class MyVideosAdapter extends BaseAdapter implements AbsListView.OnScrollListener
{
    private static final String TAG = "MyVideosAdapter";
    private Activity activity;
    private List<VideoInfo> infos;

    /**
     * The framework requires every value returned by getItemViewType to lie between 0 and
     * getViewTypeCount() - 1. The two type constants below, 0 and 1, fit that range.
     */
    private final int TYPE_MAX_COUNT = 2;
    private final int TYPE_UPLOAIDIN_ITEM = 0;
    private final int TYPE_MYVIDEO_ITEM = 1;
    /**
     * Passed to BMPUtil.resizeBmp for every extracted cover before it is shown.
     */
    private final int MAX_FRONT_PAGE_WIDTH = 240;
    private LayoutInflater mInflater;
    protected VideoUploadActionCallback callback;

    /**
     * A value of -1 means no row is selected. A tap on a cover sets it, and
     * releasePreviousVideoView clears it back to -1.
     */
    private int currentSelectedPos = -1;
    /**
     * These four views are captured from the tapped row, all in the same click, so they are set
     * together. releasePreviousVideoView and pauseVideo act on them later.
     */
    private VideoView mCurrentVideoView;
    private ImageView mCurrentImageView;
    private ImageButton mCurrentImageButton;
    private TextView mCurrentTimeTextView;
    private ListView mListView;
    MenuPopupWindow popMenu;
    private AtomicBoolean isPlaying = new AtomicBoolean(false);
    /**
     * While true, getView starts a cover load for every row it binds. onScrollStateChanged clears
     * it on the first scroll-state change. After that only loadBitmaps loads covers, on idle,
     * unless setForceReload(true) turns it back on.
     */
    private boolean mForceReload = true;
    /**
     * Maps each view holder to the row index it last displayed, so getView can tell when a
     * recycled row view is bound to a different item.
     */
    private Map<ViewHolder, Integer> mHolderHelper = new HashMap<ViewHolder, Integer>();

    /**
     * A playback offset in milliseconds, stored by pauseVideo and sought to by onPrepared when it
     * is above 0. It is reset to 0 on release, completion and error.
     */
    private int currentPostion = -1;
    /**
     * Decides whether onPrepared starts playback on its own. pauseVideo sets it to false only when
     * the video was already paused, and releasePreviousVideoView sets it back to true.
     */
    private boolean isPlayingBeforeExit = true;

    // for asyc load picture from local.
    private Handler mHandler;
    private AsyncLocalImageLoader mImageLoader;
    /**
     * mLock lets only one worker thread extract a frame at a time. mTaskLock guards the loader's
     * set of running threads.
     */
    private Object mLock = new Object();
    private Object mTaskLock = new Object();

    /**
     * Must run on the UI thread: the no-argument Handler binds to the calling thread's Looper, and
     * cover results are posted to that thread. It also initialises the share model and builds the
     * shared delete popup.
     */
    public MyVideosAdapter(Activity activity, List<VideoInfo> datas, VideoUploadActionCallback callback,
            ListView listView)
    {
        this.activity = activity;
        this.infos = datas;
        this.callback = callback;
        this.mListView = listView;
        this.mInflater = LayoutInflater.from(this.activity);
        ShareModel.getInstance().initOnlyOnce(activity);
        initPopMenu();
        mHandler = new Handler();
        mImageLoader = new AsyncLocalImageLoader();
    }

    /**
     * Only clears the index. It does not restore the selected row's cover or touch its VideoView.
     */
    public void resetCurrentSelectedPos()
    {
        currentSelectedPos = -1;
    }

    /**
     * A single popup is shared by all uploaded rows. Its OK button listener is replaced each time
     * a row's "more" button is tapped, so it deletes whichever video opened it last.
     */
    public void initPopMenu()
    {
        popMenu = new MenuPopupWindow(activity);
        popMenu.setOkButtonText(activity.getResources().getText(R.string.sv_pop_delete).toString());
    }

    public void setForceReload(boolean force)
    {
        this.mForceReload = force;
    }

    @Override
    public int getCount()
    {
        return infos.size();
    }

    @Override
    public Object getItem(int i)
    {
        return infos.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    /**
     * Synchronized on the adapter. The position must be a valid index into infos, or List.get
     * throws.
     */
    private synchronized int syncGetUploadStatus(int position)
    {
        return infos.get(position).getStatus();
    }

    /**
     * Only the upload-success status selects the uploaded layout. Waiting, uploading and every
     * other status share the uploading layout, and getView splits them further.
     */
    @Override
    public int getItemViewType(int i)
    {
        // status 2 means the video is uploaded
        return (syncGetUploadStatus(i) == VideoInfo.VIDEO_STATUS_UPLOADSUCCESS) ? TYPE_MYVIDEO_ITEM
                : TYPE_UPLOAIDIN_ITEM;
    }

    @Override
    public int getViewTypeCount()
    {
        return TYPE_MAX_COUNT;
    }

    /**
     * The list hands back a recycled view only for the same view type, so the holder cast always
     * matches the layout. A new holder is filled only for the views of its own type. Listeners are
     * rebound on every call, so they capture the current row's info.
     */
    @Override
    public View getView(final int i, View view, ViewGroup viewGroup)
    {
        final int type = getItemViewType(i);
        final VideoInfo info = infos.get(i);
        ViewHolder holder = null;
        if (view == null)
        {
            holder = new ViewHolder();
            switch (type)
            {
                case TYPE_MYVIDEO_ITEM:
                    view = mInflater.inflate(R.layout.video_info_item_my_videos, null);
                    holder.infoLayout = (RelativeLayout) view.findViewById(R.id.rl_my_videoinfo);
                    holder.title = (TextView) view.findViewById(R.id.tv_title);
                    holder.tag = (TextView) view.findViewById(R.id.tv_tag);
                    holder.time = (TextView) view.findViewById(R.id.tv_time);
                    holder.frontImg = (ImageView) view.findViewById(R.id.img_front);
                    holder.imageAndSurfaceLayout = (RelativeLayout) view.findViewById(R.id.rl_cover_and_surface);
                    holder.playBtn = (ImageButton) view.findViewById(R.id.img_button_play);
                    holder.btnShareMore = (Button) view.findViewById(R.id.btn_share_more);
                    holder.btnShare = (Button) view.findViewById(R.id.btn_share);
                    holder.playVideoView = (VideoView) view.findViewById(R.id.sv_video);
                    break;
                case TYPE_UPLOAIDIN_ITEM:
                    view = mInflater.inflate(R.layout.myvideo_uploading_item, null);
                    holder.mUploadingBackground = (RelativeLayout) view
                            .findViewById(R.id.sv_myvideo_uploading_background);
                    holder.mUploadingProgressBar = (ProgressBar) view.findViewById(R.id.sv_myvideo_uploading_progress);
                    holder.mRefreshBtn = (ImageView) view.findViewById(R.id.sv_myvideo_uploading_refresh);
                    holder.mDeleteBtn = (ImageView) view.findViewById(R.id.sv_myvideo_uploading_delete);
                    holder.mResultText = (TextView) view.findViewById(R.id.sv_myvideo_uploading_text);
                    holder.mVideoCover = (RoundedImageView) view.findViewById(R.id.sv_myvideo_uploading_cover);
                    break;
            }
            // The row root's tag holds the holder. The cover view's own tag holds the row index,
            // set further down.
            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) view.getTag();
        }

        ImageView frontPageView = null;
        if (type == TYPE_MYVIDEO_ITEM)
        {
            // Makes the cover square, with each side equal to the screen width. For example, a
            // 1080-pixel-wide screen gives a 1080 x 1080 cover.
            int minEdge = ScreenManager.getInstance().getWidthPixels();
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(minEdge, minEdge);
            holder.frontImg.setLayoutParams(rlp);
            // The row index as an Integer tag is what loadBitmaps finds with findViewWithTag, and
            // what the worker thread compares before it sets a bitmap.
            holder.frontImg.setTag(i);
            frontPageView = holder.frontImg;
            holder.infoLayout.setVisibility(View.VISIBLE);
            holder.infoLayout.bringToFront();
            holder.title.setText(info.getTitle());
            holder.tag.setText(info.getTag());
            holder.frontImg.setVisibility(View.VISIBLE);
            holder.time.setText(info.getPublishTime());
            holder.time.setVisibility(View.VISIBLE);
            holder.btnShare.setOnClickListener(new OnSingleClickListener()
            {
                @Override
                public void onClicked(View v)
                {
                    // Sharing needs both the cover and the video to have remote URLs. The "http"
                    // prefix also matches "https". Any other value shows the not-uploaded toast.
                    if (info.getFrontPageUrl().startsWith("http") && info.getVideoUrl().startsWith("http"))
                    {

                        SharePopupWindow menuWindow = new SharePopupWindow(activity, new ShareItemView.ShareItemCallback()
                        {
                            @Override
                            public void onShareItemClicked(ShareModel.ShareType type)
                            {
                                switch (type)
                                {
                                    case SINA:
                                        ShareModel.getInstance().shareToWeiBo(activity, info, null);
                                        break;
                                    case QQ:
                                        ShareModel.getInstance().share(QQ.NAME, info);
                                        break;
                                    case QZONE:
                                        ShareModel.getInstance().share(QZone.NAME, info);
                                        break;
                                }
                            }
                        });
                        // Dims the whole activity window to half opacity while the share popup is
                        // open.
                        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                        lp.alpha = 0.5f;
                        activity.getWindow().setAttributes(lp);
                        int[] location = new int[2];
                        v.getLocationOnScreen(location);
                        menuWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

                    }
                    else
                    {
                        Toast.makeText(activity, activity.getString(R.string.sv_myvideosadapter_not_upload_yet),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
            holder.btnShareMore.setOnClickListener(new OnSingleClickListener()
            {
                @Override
                public void onClicked(View v)
                {
                    if (popMenu != null)
                    {
                        Button okButton = popMenu.getOkButton();
                        if (okButton != null)
                        {
                            okButton.setOnClickListener(new View.OnClickListener()
                            {

                                @Override
                                public void onClick(View arg0)
                                {
                                    // Stops whichever video is currently playing before the delete
                                    // callback receives this row's info.
                                    popMenu.dismiss();
                                    if (mCurrentVideoView != null && mCurrentVideoView.isPlaying())
                                    {
                                        mCurrentVideoView.stopPlayback();
                                    }
                                    callback.OnDeleteVideo(info);
                                }
                            });
                        }
                    }
                    popMenu.showAtLocation(v, Gravity.BOTTOM, 0, 0);
                }
            });
            final int currentPos = i;
            // A row that is not selected always hides its VideoView and shows the play button.
            // Without this, a recycled view could keep showing another row's video surface.
            if (currentSelectedPos != currentPos)
            {
                holder.playVideoView.setVisibility(View.GONE);
                holder.playBtn.setVisibility(View.VISIBLE);
                holder.playBtn.bringToFront();
            }
            else
            {
                // The selected row keeps its video visible only while it is playing. Otherwise the
                // play button is brought back on top.
                if (holder.playVideoView.isPlaying())
                {
                    if (holder.playVideoView.getVisibility() != View.VISIBLE)
                        holder.playVideoView.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.playBtn.setVisibility(View.VISIBLE);
                    holder.playBtn.bringToFront();
                }
            }
            // A tap on the cover area does one of two things. On the selected row it toggles pause
            // and resume. On any other row it releases the old selection and starts preparing this
            // row's local file.
            holder.imageAndSurfaceLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Looks up the children inside the tapped layout at click time, not through
                    // the holder captured at bind time.
                    final VideoView videoView = (VideoView) v.findViewById(R.id.sv_video);
                    final ImageView imageHome = (ImageView) v.findViewById(R.id.img_front);
                    final ImageButton playBtn = (ImageButton) v.findViewById(R.id.img_button_play);
                    final TextView tv_time = (TextView) v.findViewById(R.id.tv_time);
                    tv_time.setText(info.getPublishTime());
                    if (currentSelectedPos == currentPos)
                    {
                        if (videoView.isPlaying())
                        {
                            videoView.pause();
                            playBtn.setVisibility(View.VISIBLE);
                            playBtn.bringToFront();
                            tv_time.setVisibility(View.VISIBLE);
                            tv_time.bringToFront();
                        }
                        else
                        {
                            videoView.start();
                            playBtn.setVisibility(View.INVISIBLE);
                            tv_time.setVisibility(View.INVISIBLE);
                        }
                    }
                    else
                    {
                        // Restores the previous row first. This also resets currentPostion to 0
                        // and isPlayingBeforeExit to true, so a newly selected video starts from
                        // the beginning and plays on its own.
                        releasePreviousVideoView();
                        mCurrentVideoView = videoView;
                        mCurrentImageView = imageHome;
                        mCurrentImageButton = playBtn;
                        mCurrentTimeTextView = tv_time;
                        currentSelectedPos = currentPos;
                        try
                        {
                            // A failure to set the path is only logged. The row still switches its
                            // views below, and the error listener handles playback errors that
                            // arrive later.
                            videoView.setVideoPath(info.getVideoLocalPath());

                            videoView.requestFocus();
                        }
                        catch (Exception e)
                        {
                            Log.i(TAG, "play video error:" + e.getMessage());
                        }

                        videoView.setVisibility(View.VISIBLE);
                        playBtn.setVisibility(View.INVISIBLE);
                        tv_time.setVisibility(View.INVISIBLE);
                        // The cover stays in front of the VideoView until onPrepared starts
                        // playback and hides it.
                        imageHome.setVisibility(View.VISIBLE);
                        imageHome.bringToFront();

                        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
                        {
                            @Override
                            public void onPrepared(MediaPlayer mp)
                            {
                                // Resumes from a position saved by pauseVideo. For example, a
                                // pause at 5300 ms seeks to 5300. A value of 0 from a fresh
                                // selection skips the seek.
                                if (currentPostion > 0)
                                {
                                    mp.seekTo(currentPostion);
                                }

                                // When pauseVideo found the video already paused, the prepared
                                // video stays paused and only the play button is shown.
                                if (isPlayingBeforeExit)
                                {
                                    mp.start();

                                    isPlayingBeforeExit = true;
                                    imageHome.setVisibility(View.INVISIBLE);
                                    videoView.setVisibility(View.VISIBLE);
                                    videoView.bringToFront();
                                }
                                else
                                {
                                    playBtn.setVisibility(View.VISIBLE);
                                }
                            }
                        });

                        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                        {

                            @Override
                            public void onCompletion(MediaPlayer arg0)
                            {
                                // On completion the row returns to its cover and play button, the
                                // saved offset is cleared, and the whole list is rebound.
                                releasePreviousVideoView();
                                notifyDataSetChanged();
                                tv_time.bringToFront();
                                currentPostion = 0;
                            }
                        });

                        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
                        {

                            @Override
                            public boolean onError(MediaPlayer arg0, int arg1, int arg2)
                            {
                                // Returning true tells VideoView the error was handled, so it
                                // shows no dialog of its own. The row is then restored like a
                                // completed one.
                                Toast.makeText(activity,
                                        activity.getResources().getString(R.string.myvideo_playerror),
                                        Toast.LENGTH_SHORT).show();
                                releasePreviousVideoView();
                                currentPostion = 0;
                                notifyDataSetChanged();
                                return true;
                            }
                        });
                    }
                }
            });
        }
        else if (type == TYPE_UPLOAIDIN_ITEM)
        {
            // Uploading rows show their cover with rounded corners and carry the same row-index
            // tag as uploaded rows, so loadBitmaps and the workers treat both kinds alike.
            holder.mVideoCover.setRoundPx(15);
            holder.mVideoCover.setTag(i);
            frontPageView = holder.mVideoCover;
            // Waiting rows can only be deleted and uploading rows only show progress. Any other
            // status is treated as failed and offers both retry and delete.
            int uploadStatus = syncGetUploadStatus(i);
            if (uploadStatus == VideoInfo.VIDEO_STATUS_WAITINGUPLOAD)
            {
                holder.mUploadingProgressBar.setVisibility(View.GONE);
                holder.mRefreshBtn.setVisibility(View.GONE);
                holder.mDeleteBtn.setVisibility(View.VISIBLE);
                holder.mResultText.setText(activity.getResources().getString(R.string.sv_myvideo_uploading_waiting));
            }
            else if (uploadStatus == VideoInfo.VIDEO_STATUS_UPLOADING)
            {
                holder.mUploadingProgressBar.setVisibility(View.VISIBLE);
                holder.mRefreshBtn.setVisibility(View.GONE);
                holder.mDeleteBtn.setVisibility(View.GONE);
                holder.mResultText.setText(activity.getResources().getString(R.string.sv_myvideo_uploading_uploading));
            }
            else
            {
                holder.mUploadingProgressBar.setVisibility(View.GONE);
                holder.mRefreshBtn.setVisibility(View.VISIBLE);
                holder.mDeleteBtn.setVisibility(View.VISIBLE);
                holder.mResultText.setText(activity.getResources().getString(R.string.sv_myvideo_uploading_error));
            }
            // Retry passes straight to the callback, while delete asks for confirmation through
            // showDeleteTips.
            holder.mRefreshBtn.setOnClickListener(new OnSingleClickListener()
            {
                @Override
                public void onClicked(View v)
                {
                    callback.OnReUpload(info);
                }
            });
            holder.mDeleteBtn.setOnClickListener(new OnSingleClickListener()
            {
                @Override
                public void onClicked(View v)
                {
                    showDeleteTips(info);
                }
            });
        }

        // reset the cover when a recycled holder shows another item
        if (mHolderHelper.containsKey(holder))
        {
            // For example, a holder that last showed row 3 and is now bound to row 10 gets the
            // default background. Row 10 then never shows row 3's frame while its own load is
            // pending.
            int prevI = mHolderHelper.get(holder);
            if (i != prevI)
            {
                frontPageView.setImageBitmap(null);
                frontPageView.setImageResource(R.drawable.video_default_bg);
            }
        }
        mHolderHelper.put(holder, i);

        // Once mForceReload is false, binding a row starts no load. Its cover then waits for the
        // next idle scroll state.
        if (mForceReload)
        {
            mImageLoader.loadImageInThreadTask(frontPageView, info);
        }
        return view;
    }

    /**
     * The positive button removes the pending upload through the callback. Both buttons dismiss
     * the dialog.
     */
    private void showDeleteTips(final VideoInfo info)
    {
        CustomDialog.Builder builder = new CustomDialog.Builder(activity);
        builder.setMessage(R.string.sv_myvideo_delete_tips)
                .setPositiveButton(R.string.sv_photography_exit_tips_ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        callback.OnRemoveUpload(info);
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.sv_photography_exit_tips_cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
        CustomDialog ad = builder.create();
        ad.show();
    }

    /**
     * Hides the VideoView and puts back the saved cover, play button and time views. It always
     * ends with no row selected.
     */
    @SuppressWarnings("deprecation")
    private void releasePreviousVideoView()
    {
        if (mCurrentVideoView != null)
        {
            currentPostion = 0;
            isPlayingBeforeExit = true;
            mCurrentVideoView.setFocusable(false);
            mCurrentVideoView.setVisibility(View.GONE);
        }
        // The row's views are restored only when a row is actually selected. Each view is
        // null-checked because they are assigned only after a first tap.
        if (currentSelectedPos != -1)
        {
            if (mCurrentImageView != null)
            {
                mCurrentImageView.setVisibility(View.VISIBLE);
                mCurrentImageView.bringToFront();
            }
            if (mCurrentImageButton != null)
            {
                mCurrentImageButton.setVisibility(View.VISIBLE);
                mCurrentImageButton.bringToFront();
            }
            if (mCurrentTimeTextView != null)
            {
                mCurrentTimeTextView.setVisibility(View.VISIBLE);
                mCurrentTimeTextView.bringToFront();
            }
        }
        currentSelectedPos = -1;
    }

    /**
     * Saves the playing state and offset for a later onPrepared. mCurrentVideoView is never
     * cleared, so after any first tap this runs on the most recently selected video view. The
     * button and time views were set in the same click, so they are present too.
     */
    public void pauseVideo()
    {
        if (mCurrentVideoView != null)
        {
            // When the video was already paused, isPlayingBeforeExit is set to false so it does
            // not start by itself on re-preparation.
            if (!mCurrentVideoView.isPlaying())
            {
                isPlayingBeforeExit = false;
            }
            mCurrentVideoView.pause();
            currentPostion = mCurrentVideoView.getCurrentPosition();
            mCurrentImageButton.setVisibility(View.VISIBLE);
            mCurrentImageButton.bringToFront();
            mCurrentTimeTextView.setVisibility(View.VISIBLE);
            mCurrentTimeTextView.bringToFront();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {

    }

    /**
     * The first state change ends force-reload mode. The selection is released when its row leaves
     * the visible range. For example, with row 4 selected and rows 6 to 12 visible, 6 > 4 releases
     * it. Idle loads the visible covers, and any moving state interrupts pending workers.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        if (mForceReload)
        {
            mForceReload = false;
        }
        if ((currentSelectedPos != -1)
                && (view.getFirstVisiblePosition() > currentSelectedPos || view.getLastVisiblePosition() < currentSelectedPos))
        {
            releasePreviousVideoView();
            currentSelectedPos = -1;

        }
        if (scrollState == SCROLL_STATE_IDLE)
        {
            loadBitmaps();
        }
        else
        {
            mImageLoader.cancelAllTasks();
        }
    }

    /**
     * Walks every index but acts only on visible ones. findViewWithTag compares the boxed index by
     * equals, so it finds the cover view of whichever layout currently shows that row. Rows whose
     * view is not found are skipped.
     */
    private void loadBitmaps()
    {
        int firstVisibleItem = mListView.getFirstVisiblePosition();
        int lastVisibleItem = mListView.getLastVisiblePosition();

        for (int i = 0; i < infos.size(); i++)
        {
            if (i >= firstVisibleItem && i <= lastVisibleItem)
            {
                VideoInfo info = infos.get(i);
                ImageView imageView = (ImageView) mListView.findViewWithTag(i);
                if (imageView != null)
                    mImageLoader.loadImageInThreadTask(imageView, info);
            }
        }

    }

    /**
     * Forgets every holder's recorded row and interrupts the loader threads.
     */
    public void release()
    {
        mHolderHelper.clear();
        mImageLoader.release();
    }

    /**
     * Only the fields of the row's own layout are filled. The first group belongs to uploaded rows
     * and the second to uploading rows, and the rest stay null.
     */
    private static class ViewHolder
    {
        public RelativeLayout infoLayout;
        public TextView title;
        public TextView tag;
        public TextView time;
        public ImageView frontImg;
        public RelativeLayout imageAndSurfaceLayout;
        public VideoView playVideoView;
        public ImageButton playBtn;
        public Button btnShareMore;
        public Button btnShare;

        RelativeLayout mUploadingBackground;
        ProgressBar mUploadingProgressBar;
        ImageView mRefreshBtn;
        ImageView mDeleteBtn;
        TextView mResultText;
        RoundedImageView mVideoCover;
    }

    /**
     * Starts a new Thread for every request. Each thread adds itself to mTaskCollection when it
     * begins running, so cancelAllTasks can interrupt the ones it finds there.
     */
    private class AsyncLocalImageLoader
    {
        // for video thread loader

        private Set<Thread> mTaskCollection = new HashSet<Thread>();

        public AsyncLocalImageLoader()
        {

        }

        public void release()
        {
            cancelAllTasks();
            mTaskCollection.clear();
        }

        /**
         * Each call starts a thread at once, so binding the same row twice starts two loads for
         * it.
         */
        public void loadImageInThreadTask(ImageView imageView, VideoInfo videoInfo)
        {
            ImageWorkerTask task = new ImageWorkerTask(imageView, videoInfo);
            task.start();
        }

        /**
         * Interrupting only sets a flag. A worker checks it after its frame read, then skips
         * posting the result. A thread that has started but not yet registered itself misses this
         * pass and adds itself after the clear.
         */
        public void cancelAllTasks()
        {
            synchronized (mTaskLock)
            {
                if (mTaskCollection != null)
                {
                    for (Thread task : mTaskCollection)
                    {
                        if (task != null)
                        {
                            try
                            {
                                if (task.isAlive())
                                {
                                    task.interrupt();
                                }
                            }
                            catch (Exception e)
                            {
                                // ignore failures while interrupting
                            }
                        }
                    }
                    mTaskCollection.clear();
                }
            }
        }

        private class ImageWorkerTask extends Thread
        {
            private final WeakReference<ImageView> mImageViewReference;
            VideoInfo mVideoInfo;
            // The row position the view showed when the load was asked for.
            private final Object mTag;

            public ImageWorkerTask(ImageView imageView, VideoInfo info)
            {
                mImageViewReference = new WeakReference<ImageView>(imageView);
                mVideoInfo = info;
                // The row index is read here, on the UI thread, when the load is requested. It is
                // compared again just before the bitmap is set.
                mTag = imageView.getTag();
            }

            @Override
            public void run()
            {
                Bitmap bitmap = null;
                // Registering under mTaskLock makes the thread visible to cancelAllTasks.
                synchronized (mTaskLock)
                {
                    mTaskCollection.add(this);
                }
                // only one retriever reads a video at a time
                synchronized (mLock)
                {
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();

                    // A deleted or unreadable file leaves the row without a cover.
                    try {
                        mmr.setDataSource(mVideoInfo.getVideoLocalPath());

                        // getFrameAtTime takes microseconds, and anything under 1,000,000 (one
                        // second) is raised to it. For example, 200000 becomes 1000000 and 3500000
                        // is kept. OPTION_CLOSEST_SYNC returns the nearest sync frame, which can
                        // differ from the exact time.
                        long frontPageTime = mVideoInfo.getFrontPageTime() < 1000000 ? 1000000 : mVideoInfo
                                .getFrontPageTime();
                        bitmap = mmr.getFrameAtTime(frontPageTime, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    } catch (RuntimeException e) {
                        Log.e(TAG, "failed to read the cover of " + mVideoInfo.getVideoLocalPath(), e);
                    }
                    // Release runs in its own try, after the read, so the retriever is freed even
                    // when reading failed. This release() declares IOException.
                    try {
                        mmr.release();
                    } catch (java.io.IOException e) {
                        Log.e(TAG, "failed to release the retriever", e);
                    }
                }
                // Thread.interrupted also clears the flag. An interrupted worker deregisters
                // itself and discards the frame it just read.
                if (Thread.interrupted()) // if this thread is interrupted ,just
                                          // quick return
                {
                    synchronized (mTaskLock)
                    {
                        mTaskCollection.remove(this);
                    }
                    return;
                }

                if (bitmap != null && mImageViewReference != null)
                {
                    // The weak reference lets the view be collected while the thread works. A
                    // collected view means the result is dropped.
                    final ImageView imageView = mImageViewReference.get();
                    if (imageView != null)
                    {
                        // Only the scaled copy is posted. The full-size frame is recycled at once
                        // to free its memory.
                        final Bitmap smallBitmap = BMPUtil.resizeBmp(bitmap, MAX_FRONT_PAGE_WIDTH);
                        bitmap.recycle();

                        // The view must be updated on the UI thread, so the update goes through
                        // the Handler created in the adapter's constructor.
                        mHandler.post(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                // A view recycled for another row meanwhile keeps that row's cover.
                                if (mTag.equals(imageView.getTag()))
                                    imageView.setImageBitmap(smallBitmap);
                            }
                        });

                    }
                }

                // Normal completion deregisters the thread the same way the interrupted path does.
                synchronized (mTaskLock)
                {
                    mTaskCollection.remove(this);
                }
            }
        }

    }
}

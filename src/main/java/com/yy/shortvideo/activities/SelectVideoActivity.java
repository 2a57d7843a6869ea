/*
 * Lets the user pick videos from the device's media store, trim each one into a numbered temp file
 * through CuttingVideoActivity, gather those clips in a strip, and then merge them and open
 * PhotographStyleEdit. A background thread scans MediaStore and posts each accepted path and
 * thumbnail to mHandler, which fills showVideoInfoList and mShowVideoBmpMap for the top grid. When
 * the cutting screen returns, onActivityResult appends the temp file to selectedVideoList, adds
 * its length to selectedVideoDurationSecond and resizes the strip. Both grids are driven by
 * ImageAdapter, whose flag picks the cell layout. Delete mode shows a per-clip button that removes
 * the file and subtracts its length again.
 */
package com.yy.shortvideo.activities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.yy.shortvideo.R;
import com.yy.shortvideo.model.ApplicationManager;
import com.yy.shortvideo.model.ScreenManager;
import com.yy.shortvideo.utils.Log;
import com.yy.shortvideo.utils.OnSingleClickListener;
import com.yy.shortvideo.utils.VideoAudioUtil;
import com.yy.shortvideo.view.BorderlessProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class SelectVideoActivity extends BaseActivity {
    private final static String TAG = "SelectVideoActivity";

    /**
     * Used both to split the screen width into top-grid columns and as the clip count above which
     * the strip width is recomputed.
     */
    private final int  IMAGES_IN_SELECT_ROW             = 3;
    private final int  VIDEO_SELECTED_FRAME_WIDTH       = 120;
    private final int  VIDEO_SELECT_FRAME_SPACE         = 10;
    private final int  MAX_SELECTED_VIDEO_COUNT         = 20;                           // 允许选择的最大视频数量
    private final int  MIN_SELECTED_VIDEO_DURATION      = 3;                            // 选择的最小视频时长（秒）
    private final int  VIDEO_THUMB_SIZE                 = 96;
    public static final String EXTRA_TEMP_FILE_NAME = "TempFileName";
    private String mTempFileName;

    boolean    isInDeleteMode;
    ImageAdapter mVideoImageAdapter;
    ImageAdapter selectedImageAdapter;

    private ArrayList<String>    selectedVideoList          = new ArrayList<String>(); // 用户选择的视频文件列表
    private ArrayList<String> showVideoInfoList = new ArrayList<String>();
    private HashMap<String, Bitmap> mShowVideoBmpMap   = new HashMap<String, Bitmap> ();
    private HashMap<String, Bitmap> mSelectedVideoBmpMap   = new HashMap<String, Bitmap> ();

    RelativeLayout    selectedVideoFrame;
    GridView videoGridView;
    GridView selectedVideoGridView;
    ImageButton    backBtn;
    ImageButton    confirmBtn;
    Button      deleteOrCancelBtn;
    ImageView   selectedVideoEmptyIv;
    TextView    selectedVideoInfoTv;

    private float selectedVideoDurationSecond = 0;

    /**
     * Set once in initVideoGridView from the screen width; getView uses it as the side of every
     * square cell in the top grid.
     */
    private int VIDEO_SELECT_FRAME_WIDTH = 0;
    /**
     * Numbers the next temp file. It advances only when a cut really produced a file, so a cut
     * that leaves no file reuses the same name next time.
     */
    private int mTempVideoIndex = 0;
    private int mSmallGridviewWidth = 0;            // 所有小图总得宽度

    private Thread               mGetVideoThread = null;
    /**
     * Volatile so the scan thread sees the stop request that onDestroy sets from the main thread.
     */
    private volatile boolean     mExitThread = false;
    private static final int REQ_VIDEOURL = 1;
    /**
     * Created while the activity is built on the main thread, so posted runnables run there;
     * handleMessage is empty because the class uses only post.
     */
    private Handler              mHandler        = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().requestFeature(Window.FEATURE_NO_TITLE);	//取消标题

        setContentView(R.layout.select_video);

        confirmBtn = (ImageButton) this.findViewById(R.id.ib_select_video_confirm);
        backBtn = (ImageButton) this.findViewById(R.id.ib_select_video_back);
        confirmBtn.setOnClickListener(singleClickListener);
        backBtn.setOnClickListener(singleClickListener);

        initVideoGridView();
        initSelectedVideoGridView();
        // The scan thread is started only once per instance, and onDestroy is what resets it to
        // null.
        if (mGetVideoThread == null)
        {
            mExitThread = false;
            mGetVideoThread = new Thread(new Runnable() {
                public void run() {
                    initVideoList();
                }
            });
            mGetVideoThread.start();
        }

        isInDeleteMode = false;
        ApplicationManager.getInstance().cleanTempFoler();
    }

    private void initVideoGridView() {
        videoGridView = (GridView) this.findViewById(R.id.select_video_gridview);

        int screenWidth = ScreenManager.getInstance().getWidthPixels();
        // Leaves one gap on each side and between columns. For example, a width of 1080 gives
        // (1080 - 10 * 4) / 3 = 346 by integer division, and STRETCH_COLUMN_WIDTH may widen the
        // columns to fill any remaining pixels.
        VIDEO_SELECT_FRAME_WIDTH = (screenWidth- VIDEO_SELECT_FRAME_SPACE * (IMAGES_IN_SELECT_ROW + 1)) / IMAGES_IN_SELECT_ROW;
        videoGridView.setColumnWidth(VIDEO_SELECT_FRAME_WIDTH);
        videoGridView.setHorizontalSpacing(VIDEO_SELECT_FRAME_SPACE);
        videoGridView.setVerticalSpacing(VIDEO_SELECT_FRAME_SPACE);
        videoGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

        mVideoImageAdapter = new ImageAdapter(this, showVideoInfoList, true);
        videoGridView.setAdapter(mVideoImageAdapter);
        videoGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // selectedImageAdapter stays null until the first clip comes back, so the 20-clip
                // cap applies only once the strip exists.
                if (selectedImageAdapter != null && selectedImageAdapter.getCount() >= MAX_SELECTED_VIDEO_COUNT) {
                    Toast.makeText(SelectVideoActivity.this, String.format(getString(R.string.sv_selectvideo_no_more_video), MAX_SELECTED_VIDEO_COUNT), Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent intent = new Intent(SelectVideoActivity.this, CuttingVideoActivity.class);
                intent.putExtra("VideoUrl", showVideoInfoList.get(position));
                // The name is kept in a field because onActivityResult reads it again to find the
                // file the cutting screen wrote.
                mTempFileName = ApplicationManager.getInstance().getTempVideoName(mTempVideoIndex);
                intent.putExtra(EXTRA_TEMP_FILE_NAME, mTempFileName);
                startActivityForResult(intent, REQ_VIDEOURL);
            }
        });
    }

    private void initSelectedVideoGridView() {
        selectedVideoFrame = (RelativeLayout) this.findViewById(R.id.rl_select_reslut_top);
        selectedVideoGridView = (GridView) this.findViewById(R.id.gv_select_video_result);
        deleteOrCancelBtn = (Button) this.findViewById(R.id.button_delete_or_cancel);
        deleteOrCancelBtn.setVisibility(View.GONE);
        deleteOrCancelBtn.setOnClickListener(singleClickListener);
        selectedVideoInfoTv = (TextView) this.findViewById(R.id.tv_selected_video_info);
        selectedVideoInfoTv.setText("");
        selectedVideoEmptyIv = (ImageView) this.findViewById(R.id.iv_select_video_empty);
        // The placeholder image stays until onActivityResult adds the first clip, and it is shown
        // again when the last clip is deleted.
        showSelectedVideoEmptyImage(true);
    }

    private void showSelectedVideoEmptyImage(boolean toShowOrNot) {
        if (toShowOrNot) {
            selectedVideoEmptyIv.setVisibility(View.VISIBLE);
        } else {
            selectedVideoEmptyIv.setVisibility(View.GONE);
        }
    }

    private void initVideoList()
    {
        ContentResolver contentResolver = getContentResolver();

        // Runs on mGetVideoThread, not the main thread. A null cursor ends the scan with an empty
        // grid and a toast, shown on the handler's thread.
        Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        if (cursor == null)
        {
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(getApplicationContext(), "没有视频文件", Toast.LENGTH_LONG).show();
                }
            });
            return;
        }
        // mExitThread is checked once per row, so after onDestroy sets it, join waits at most for
        // the row currently being processed.
        while (cursor.moveToNext())
        {
            if (mExitThread)
            {
                break;
            }
            long videoSize = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE));
            if (videoSize <= 0)
            {
                // 0文件大小不显示
                continue;
            }
            // DURATION is in milliseconds, so the 1000 threshold drops clips of one second or
            // less.
            long duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
            if (duration <= 1000)
            {
                // 时长小于等于1s的视频忽略掉
                continue;
            }
            String url = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));

            // 过滤掉短拍的视频
            if (url.contains(ApplicationManager.getInstance().getAppFolderName())) {
                continue;
            }

            // The thumbnail is made here. A url with no bitmap still gets a cell, just with no
            // image set.
            Bitmap thumb =  VideoAudioUtil.getVideoThumbnail(url, VIDEO_THUMB_SIZE, VIDEO_THUMB_SIZE, MediaStore.Images.Thumbnails.MICRO_KIND);

            // The url and thumbnail are added, and the adapter refreshed, on the handler's thread,
            // where the grid reads them; one post per accepted row.
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    showVideoInfoList.add(url);
                    mShowVideoBmpMap.put(url, thumb);
                    mVideoImageAdapter.notifyDataSetChanged();
                }
            });
        }
        // The cursor is also closed when the loop stops early on mExitThread.
        cursor.close();
    }

    /**
     * 视频拼接缩略图adapter
     *
     */
    private class ImageAdapter extends BaseAdapter
    {

        private Context mContext;
        /**
         * The adapter holds the caller's list itself, not a copy, so items the activity adds to
         * showVideoInfoList or selectedVideoList appear after notifyDataSetChanged.
         */
        ArrayList<String> videoInfos;
        /**
         * True for the top grid, which uses plain ImageView cells and mShowVideoBmpMap. False for
         * the selected strip, which uses inflated cells with a delete button, reads
         * mSelectedVideoBmpMap and updates the info text.
         */
        private boolean  isVideoShowGrid;

        public ImageAdapter(Context c, ArrayList<String> videoInfos, boolean isVideoShowGrid)
        {
            mContext = c;
            this.videoInfos = videoInfos;
            this.isVideoShowGrid = isVideoShowGrid;
        }

        /**
         * For the strip, the text shows the clip count and the total length rounded to one decimal
         * place. For example, 7.46 s gives Math.round(74.6) = 75, and 75 / 10f = 7.5.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // 选中的视频结果更新文案
            if (!isVideoShowGrid) {
                if (videoInfos.size() > 0) {
                    selectedVideoInfoTv.setText(String.format(getResources().getString(
                            R.string.select_video_info), videoInfos.size(), String
                            .valueOf(Math.round(selectedVideoDurationSecond * 10) / 10f)));
                } else {
                    selectedVideoInfoTv.setText("");
                }
            }
        }

        public int getCount()
        {
            return videoInfos.size();
        }

        public Object getItem(int position)
        {
            return videoInfos.get(position);
        }

        public long getItemId(int position)
        {
            return 0;
        }

        /**
         * When the file is missing, only a log line is written and the entry stays in the list.
         * Otherwise its length (milliseconds / 1000) is subtracted, and the file, its thumbnail
         * and its entry are removed in that order, because the path has to be read before the
         * entry is gone.
         */
        public void deleteVideoVid(int position) {
            String path = videoInfos.get(position);
            File file = new File(path);
            if (!file.exists()) {
                Log.e(TAG, "删除的临时文件不存在：" + path);
            } else {
                float time = VideoAudioUtil.getVideoDuration(path)/1000f;
                selectedVideoDurationSecond -= time;
                file.delete();
                mSelectedVideoBmpMap.remove(path);
                videoInfos.remove(position);
                // When the last clip goes, changeDeleteMode turns delete mode back off, since this
                // method is only reachable in delete mode. The strip then returns to its empty
                // state.
                if (videoInfos.size() == 0)
                {
                    changeDeleteMode();
                    deleteOrCancelBtn.setVisibility(View.GONE);
                    showSelectedVideoEmptyImage(true);
                    confirmBtn.setVisibility(View.GONE);
                }
                notifyDataSetChanged();
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ImageView imageView = null;
            ViewHolder viewHolder = null;
            // Branch for the selected-clips strip; the code after this block serves the top grid.
            if (!isVideoShowGrid) {

                if (convertView == null) {
                    convertView = LayoutInflater.from(SelectVideoActivity.this
                            .getApplicationContext()).inflate(R.layout.select_video_item, null);

                    viewHolder = new ViewHolder();

                    viewHolder.imageView = (ImageView) convertView
                            .findViewById(R.id.iv_selected_image);
                    viewHolder.delete = (ImageButton) convertView
                            .findViewById(R.id.ib_delete_selected_image);


                    convertView.setTag(viewHolder);

                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                // Guards against a position beyond the list, since the list can shrink between a
                // layout pass and a bind.
                if (videoInfos != null
                        && videoInfos.size() != 0 && position < videoInfos.size()) {
                    String url = videoInfos.get(position);
                    if (mSelectedVideoBmpMap.containsKey(url)) {
                        viewHolder.imageView.setImageBitmap(mSelectedVideoBmpMap.get(url));
                    }
                }

                viewHolder.delete
                        .setVisibility(isInDeleteMode ? View.VISIBLE : View.GONE);

                // 给"删除"按钮注册点击事件
                if (isInDeleteMode) {
                    // The listener is set again on every bind with the current position, so a
                    // recycled cell deletes the clip it now shows.
                    viewHolder.delete.setOnClickListener(new OnSingleClickListener() {

                        @Override
                        public void onClicked(View v) {
                            deleteVideoVid(position);
                        }
                    });
                }


                return convertView;
            }

            if (convertView == null)
            {
                imageView = new ImageView(mContext);
            }
            else
            {
                imageView = (ImageView)convertView;
            }
            // Each top-grid cell is a square of the computed column width.
            imageView.setLayoutParams(new AbsListView.LayoutParams(VIDEO_SELECT_FRAME_WIDTH,VIDEO_SELECT_FRAME_WIDTH));

            // When the position is out of range, an empty cell is returned instead of indexing
            // past the end of the list.
            if (videoInfos == null
                    || videoInfos.size() == 0 || position >= videoInfos.size()) {
                return imageView;
            }

            String url = videoInfos.get(position);
            if (mShowVideoBmpMap.containsKey(url)) {
                imageView.setImageBitmap(mShowVideoBmpMap.get(url));
            }

            return imageView;
        }

        private class ViewHolder {
            ImageView    imageView;
            ImageButton  delete;
        }

    }

    /**
     * Shared by the confirm, back and delete/cancel buttons; branches on the clicked view's id.
     */
    OnSingleClickListener singleClickListener = new OnSingleClickListener() {
        @Override
        public void onClicked(View v) {
            int viewId = v.getId();
            if (viewId == R.id.button_delete_or_cancel) {
                changeDeleteMode();
            } else if (viewId == R.id.ib_select_video_confirm) {
                // With no clips the adapter is null, so this check is skipped and the empty-list
                // check below shows its toast. With clips totalling 2.5 s, this check shows its
                // toast because 2.5 < 3.
                if (selectedImageAdapter != null && selectedVideoDurationSecond < MIN_SELECTED_VIDEO_DURATION) {
                    Toast.makeText(getApplicationContext(), String.format("选择的视频不能少于%1$d秒", MIN_SELECTED_VIDEO_DURATION), Toast.LENGTH_LONG).show();
                    return;
                }
                if (selectedVideoList == null || selectedVideoList.isEmpty()) {
                    Toast.makeText(getApplicationContext(), "请选择视频", Toast.LENGTH_LONG).show();
                    return;
                }
                generatePreviewVideo();
            } else if (viewId == R.id.ib_select_video_back) {
                exitActivity();
            }
        }
    };

    /**
     * Flips the mode and relabels the button: it reads cancel while deleting and delete otherwise.
     * Refreshing the adapter rebinds the cells so their delete buttons show or hide. This relies
     * on selectedImageAdapter, which exists from the first added clip, the only point where the
     * delete button is made visible.
     */
    private void changeDeleteMode() {
        isInDeleteMode = !isInDeleteMode;
        String textShow = isInDeleteMode ? (getResources().getString(R.string.select_video_page_cancel))
                : getResources().getString(R.string.select_video_page_delete);
        deleteOrCancelBtn.setText(textShow);
        selectedImageAdapter.notifyDataSetChanged();
    }

    /**
     * Shows a dialog that cannot be cancelled, then merges the selected files on a new thread. The
     * dialog is dismissed once the merge returns; a null result only writes a log, and the user
     * stays on this screen.
     */
    private void generatePreviewVideo() {
        final BorderlessProgressDialog progressDialog = new BorderlessProgressDialog(SelectVideoActivity.this);
        progressDialog.setCancelable(false);
        progressDialog.show();

        Thread mergeFileTask = new Thread(new Runnable() {
            public void run() {
                String outputFile = VideoAudioUtil.mergeVideoFiles(selectedVideoList);
                progressDialog.dismiss();
                if (outputFile == null) {
                    Log.e(TAG, "Failed to merge video files");
                } else {
                    // 启动编辑页面
                    Intent intent = new Intent(SelectVideoActivity.this, PhotographStyleEdit.class);
                    intent.putExtra("VideoUrl", outputFile);
                    startActivity(intent);
                }
            }
        });
        mergeFileTask.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A clip is accepted only when the cutting screen returns RESULT_CANCELED. The early
        // returns below also skip the delete-mode reset at the end of this method.
        if (requestCode == REQ_VIDEOURL && resultCode == RESULT_CANCELED) {
            if (mTempFileName == null) {
                return;
            }
            File file = new File(mTempFileName);
            if (!file.exists()) {
                return;
            }
            // The index advances before the duration check, so a zero-length file still uses up
            // its name and the next cut gets a new one.
            mTempVideoIndex++;
            float time = VideoAudioUtil.getVideoDuration(mTempFileName)/1000f;
            if (time == 0)
            {
                return;
            }
            selectedVideoDurationSecond += time;
            confirmBtn.setVisibility(View.VISIBLE);
            selectedVideoList.add(mTempFileName);
            // 根据返回数据进行刷新
            if (selectedVideoList.size() == 1) {
                selectedImageAdapter = new ImageAdapter(SelectVideoActivity.this, selectedVideoList, false);
                selectedVideoGridView.setAdapter(selectedImageAdapter);
                deleteOrCancelBtn.setVisibility(View.VISIBLE);
                showSelectedVideoEmptyImage(false);
            }
            // 重新设置缩略图区域的宽度
            int screenWidth = ScreenManager.getInstance().getWidthPixels();
            int columWidth = ScreenManager.getInstance().dpToPx(142);
            // With three clips or fewer, the strip is the screen width minus 40 dp.
            mSmallGridviewWidth = screenWidth - ScreenManager.getInstance().dpToPx(20 + 10 + 10);

            if (selectedVideoList.size() > IMAGES_IN_SELECT_ROW) {
                // For more than three clips, the count times 160 is compared with the screen width
                // in pixels, and the result is passed through dpToPx. With a width of 1080: 5
                // clips give 800 < 1080, so 1040; 8 clips give 1280, so 9 * 160 + 50 = 1490.
                mSmallGridviewWidth = selectedVideoList.size() * 160 < screenWidth ? screenWidth - 40 : (selectedVideoList.size() + 1) * 160 + 50;
                // 将dp宽度转换为像素
                mSmallGridviewWidth = ScreenManager.getInstance().dpToPx(mSmallGridviewWidth);
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mSmallGridviewWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            selectedVideoGridView.setLayoutParams(lp);
            selectedVideoGridView.setColumnWidth(columWidth);
            // 列宽不拉伸，每个视频占一列
            selectedVideoGridView.setStretchMode(GridView.NO_STRETCH);
            // One column per clip keeps every clip in a single row of the fixed-width strip.
            selectedVideoGridView.setNumColumns(selectedVideoList.size());

            Log.e(TAG, "temp file name:" + mTempFileName);
            Bitmap thumb =  VideoAudioUtil.getVideoThumbnail(mTempFileName, VIDEO_THUMB_SIZE, VIDEO_THUMB_SIZE, MediaStore.Images.Thumbnails.MICRO_KIND);
            mSelectedVideoBmpMap.put(mTempFileName, thumb);
            // 刷新显示
            selectedImageAdapter.notifyDataSetChanged();
        }
        // Runs after any activity result that reaches this point and leaves delete mode.
        if (isInDeleteMode) {
            changeDeleteMode();
        }
    }

    /**
     * Both the back button and the system back key go to PhotographActivity and finish this
     * screen.
     */
    private void exitActivity() {
        Intent intent = new Intent(SelectVideoActivity.this, PhotographActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        exitActivity();
    }

    @Override
    public void onDestroy() {
        if (mGetVideoThread != null) {
            // Stop the scan, wait for it and drop the rows it posted before the bitmap maps are
            // cleared and nulled below, since those posts write into mShowVideoBmpMap. Exceptions
            // from join are ignored.
            mExitThread = true;

            try {
                mGetVideoThread.join();
            } catch (Exception e)
            {
            }
            mHandler.removeCallbacksAndMessages(null);

            mGetVideoThread = null;
        }
        mShowVideoBmpMap.clear();
        mShowVideoBmpMap = null;

        mSelectedVideoBmpMap.clear();
        mSelectedVideoBmpMap = null;

        // Both lists are cleared only after the scan thread has stopped and its pending posts are
        // removed, so no late post adds to them.
        selectedVideoList.clear();
        showVideoInfoList.clear();

        super.onDestroy();
    }
}

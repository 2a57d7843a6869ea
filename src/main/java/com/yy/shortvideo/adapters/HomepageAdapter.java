/*
 * Binds a list of VideoInfo to a GridView, showing each title and cover image, and opens
 * VideoDetailActivity when a cell is tapped. The constructor makes the adapter the grid's scroll
 * listener and installs the click listener. getView records in mHolderHelper which list position
 * each recycled ViewHolder currently shows, and the click handler reads that record back. Cover
 * loading depends on mIsFirstEnter: until the first scroll-state change, getView starts the loads
 * itself. After that, covers load only when scrolling goes idle, through loadBitmaps, and pending
 * loads are cancelled while the grid moves. Each cover ImageView is tagged with its position so
 * loadBitmaps can find it again.
 */
package com.yy.shortvideo.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.yy.shortvideo.R;
import com.yy.shortvideo.activities.VideoDetailActivity;
import com.yy.shortvideo.entity.VideoInfo;
import com.yy.shortvideo.model.BmpHolder;
import com.yy.shortvideo.utils.AsyncImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 首页视频列表界面的Adapter
 */
public class HomepageAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

    private LayoutInflater  mInflater;

    private Context         mContext;

    private List<VideoInfo> infos;                                               // 视频信息列表

    private AsyncImageLoader mAsyncImageLoader;                                   // 视频封面图异步加载器

    private GridView        mGridView;                                          // 宿主GridView

    /**
     * Smaller side of the last non-square cover measured in loadBitmaps; it stays 0 until such a
     * view is seen and is applied as max width and height to every view loadBitmaps touches.
     */
    private int mMinImageViewSize;

    private static final String TAG = "HomepageAdapter";

    private static final int NO_BITMAT_IMAGE_COLOR = 0xececec;

    /**
     * True while getView should start cover loads itself; cleared on the first scroll-state change
     * and set again by forceRedraw.
     */
    private boolean         mIsFirstEnter           = true;
    /**
     * for item click
     */
    private Map<ViewHolder, Integer> mHolderHelper  = new HashMap<ViewHolder, Integer>();


    public HomepageAdapter(Context context, List<VideoInfo> videoInfos, GridView gridView) {
        this.mContext = context;
        mInflater = LayoutInflater.from(mContext);
        this.infos = videoInfos;
        mAsyncImageLoader = new AsyncImageLoader(context);
        mGridView = gridView;
        // Registering here lets onScrollStateChanged decide when covers are loaded or cancelled.
        mGridView.setOnScrollListener(this);
        mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tag is the ViewHolder set in getView, and mHolderHelper gives the position
                // that holder was last bound to.
                ViewHolder holder = (ViewHolder)view.getTag();
                int infoIndex = mHolderHelper.get(holder);
                VideoInfo info = infos.get(infoIndex);
                Intent intent = new Intent(mContext, VideoDetailActivity.class);
                intent.putExtra("videoinfo", info);
                
                Bitmap bitmap = null;
                // If the ImageView's drawable is not a BitmapDrawable, the cast throws and bitmap
                // stays null, so BmpHolder receives null.
                try {
                   BitmapDrawable drawable  = (BitmapDrawable) holder.frontImg.getDrawable();
                   bitmap = drawable.getBitmap();
                } catch (Exception e) {
                }
                // The cover bitmap goes through the shared BmpHolder singleton rather than the
                // intent, and it must be set before the activity starts.
                BmpHolder.INSTANCE.setData(bitmap);
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * Stops the loader and forgets all holder-to-position records; getView rebuilds them as views
     * are bound again.
     */
    public void release() {
        mAsyncImageLoader.release();
        mHolderHelper.clear();
    }
    
    @Override
    public int getCount() {
        return infos.size();
    }

    @Override
    public Object getItem(int position) {
        return infos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A null list or an out-of-range position yields null instead of a view.
        if(infos != null && position < infos.size()) {
            final VideoInfo info = infos.get(position);
            ViewHolder holder = null;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.video_info_item_home, null);
                holder = new ViewHolder();
                holder.layout = (RelativeLayout) convertView.findViewById(R.id.layout_main);
                holder.infoLayout = (RelativeLayout) convertView.findViewById(R.id.rl_videoinfo);
                holder.title = (TextView) convertView.findViewById(R.id.tv_title);
                holder.frontImg = (ImageView) convertView.findViewById(R.id.img_front_home);
                holder.videoImageLayout = (RelativeLayout) convertView.findViewById(R.id.rl_cover_and_surface_home);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // A recycled holder that last showed another position gets the default background, so
            // the old cover is not shown until the new one loads; rebinding the same position
            // keeps the current image.
            if(mHolderHelper.containsKey(holder)) {
                int prevI = mHolderHelper.get(holder);
                if(position != prevI){
                    holder.frontImg.setImageBitmap(null);
                    holder.frontImg.setImageResource(R.drawable.video_default_bg);
                }
            }
            mHolderHelper.put(holder, position);
            holder.infoLayout.setVisibility(View.VISIBLE);
            holder.infoLayout.bringToFront();
            holder.title.setText(info.getTitle());
            holder.frontImg.setVisibility(View.VISIBLE);
            String imageUrl = info.getFrontPageUrl();
            // This tag is what findViewWithTag(i) matches in loadBitmaps.
            holder.frontImg.setTag(position);
            // Outside the initial phase nothing is loaded here; the cover waits until scrolling
            // stops.
            if (mIsFirstEnter) {
                mAsyncImageLoader.loadBitmapInThreadTask(imageUrl, holder.frontImg);

            }
            
            // Makes the cover square once the view has been measured; on first layout the width is
            // 0 and the XML size stands.
            int w = holder.frontImg.getWidth();
            if(w > 0){
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.frontImg.getLayoutParams();
                layoutParams.height = w;
                holder.frontImg.setLayoutParams(layoutParams);
            }
        }else{
            return null;
        }

        return convertView;
    }

    /**
     * Only re-enables loading in getView; it does not request a redraw itself.
     */
    public void forceRedraw() {
        mIsFirstEnter = true;
    }

    private static class ViewHolder {
        public RelativeLayout layout;
        public RelativeLayout infoLayout;
        public TextView title;
        public ImageView frontImg;
        public RelativeLayout videoImageLayout;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any scroll-state change ends the initial phase in which getView loads covers.
        if (mIsFirstEnter) {
            mIsFirstEnter = false;
        }

        // When idle, visible covers are loaded; while touching or flinging, all pending loads are
        // cancelled so no work goes to cells scrolling past.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            loadBitmaps();
        } else {
            mAsyncImageLoader.cancelAllTasks();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    private void loadBitmaps() {
        // The range reaches one cell past each edge: visible positions 4 to 11 give 3 to 12, and
        // the bound check below skips indices outside the list.
        int start = mGridView.getFirstVisiblePosition() -1;
        int end = mGridView.getLastVisiblePosition() + 1;

        for (int i = start; i <= end; i++) {
            if (i < 0 || i >= infos.size()) {
                continue;
            }

            VideoInfo info = infos.get(i);
            String imageUrl = info.getFrontPageUrl();
            // Positions with no attached view carrying that tag are skipped.
            ImageView imageView = (ImageView) mGridView.findViewWithTag(i);
            if (null == imageView) {
                continue;
            }

            int w = imageView.getWidth();
            // Uses the max height rather than the measured height: width 300 and max height 200
            // give a size of 200, while equal sides leave the previous size unchanged.
            int h = imageView.getMaxHeight();
            if(w > 0 && h > 0 && w != h){
                mMinImageViewSize = Math.min(w, h);
            }
            imageView.setMaxWidth(mMinImageViewSize);
            imageView.setMaxHeight(mMinImageViewSize);
            mAsyncImageLoader.loadBitmapInThreadTask(imageUrl, imageView);
        }
    }
}

/*
 * Shows MusicInfo entries, each with a cover decoded from the app's assets and a title, and marks
 * one row as selected. itemClicked holds the selected position and is -1 when none is selected.
 * setItemClicked only stores the position, while notifyDataSetChanged(int) stores it and also asks
 * the list to rebind so getView can apply the new highlight.
 */
package com.yy.shortvideo.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.yy.shortvideo.R;
import com.yy.shortvideo.entity.MusicInfo;
import com.yy.shortvideo.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MusicListAdapter extends BaseAdapter {

    private final String           TAG = "MusicListAdapter";

    private Context                mContext;

    private LayoutInflater         mInflater;

    private ArrayList<MusicInfo>   mInfos;
    
    /**
     * Index of the highlighted row; -1 from construction means no row matches.
     */
    private int itemClicked;

    public MusicListAdapter(Context context, ArrayList<MusicInfo> data) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mInfos = data;
        itemClicked = -1;
    }

    @Override
    public int getCount() {
        return mInfos.size();
    }

    @Override
    public Object getItem(int index) {
        return mInfos.get(index);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }
    
    /**
     * Overload that selects a row and redraws in one call; for example, passing 2 rebinds the list
     * with row 2 highlighted.
     */
    public void notifyDataSetChanged(int index) {
        itemClicked = index;
        notifyDataSetChanged();
    }
    
    /**
     * Without a redraw, the new highlight appears only as rows are rebound.
     */
    public void setItemClicked(int index) {
        itemClicked = index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.select_music_item, parent, false);
            viewHolder.mImg = (ImageView) convertView.findViewById(R.id.iv_select_music_cover);
            viewHolder.mText = (TextView) convertView.findViewById(R.id.tv_select_music_name);
            viewHolder.centerImg = (ImageView)convertView.findViewById(R.id.iv_select_music_cover_center);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        MusicInfo musicItemInfo = mInfos.get(position);

        InputStream streamImg = null;
        try {
            // getCoverUrl is used as a path inside assets, and the bitmap is decoded on every
            // bind; if the data cannot be decoded, decodeStream returns null and the views receive
            // null.
            streamImg = mContext.getAssets().open(musicItemInfo.getCoverUrl());
            final Bitmap cover = BitmapFactory.decodeStream(streamImg);
            // The highlighted row shows its cover in centerImg, with the select_music_cover
            // drawable in mImg. Other rows show the cover in mImg and nothing in centerImg.
            if (itemClicked == position) {
                viewHolder.centerImg.setImageBitmap(cover);
                viewHolder.mImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.select_music_cover));
            } else {
                viewHolder.centerImg.setImageDrawable(null);
                viewHolder.mImg.setImageBitmap(cover);
            }

        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "set music cover image failed");
            // On a failed asset read the row returns early, so its images and title keep whatever
            // the recycled view last showed.
            return convertView;
        } finally {
            // The finally block runs on both paths, including the early return, so the asset
            // stream is closed either way.
            if (streamImg != null) {
                try {
                    streamImg.close();
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }

        // The title is set only after a successful cover load.
        viewHolder.mText.setText(musicItemInfo.getTitle());
        return convertView;
    }

    private class ViewHolder {
        ImageView mImg;
        ImageView centerImg;
        TextView  mText;
    }
}

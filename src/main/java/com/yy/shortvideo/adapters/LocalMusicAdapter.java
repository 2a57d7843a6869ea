/*
 * Lists local MusicInfo titles and reports the tapped row's MusicInfo to the hosting activity.
 * That activity must implement SelectLocalMusicCallback, because the click handler casts it to
 * that type. Recycled rows keep a ViewHolder with the title view and the row itself.
 */
package com.yy.shortvideo.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.yy.shortvideo.R;
import com.yy.shortvideo.callback.SelectLocalMusicCallback;
import com.yy.shortvideo.entity.MusicInfo;
import com.yy.shortvideo.utils.OnSingleClickListener;

import java.util.List;

public class LocalMusicAdapter extends BaseAdapter {

    protected List<MusicInfo> mMusicInfos;

    protected Activity        activity;


    public LocalMusicAdapter(Activity activity, List<MusicInfo> mMusicInfos) {
        this.mMusicInfos = mMusicInfos;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return mMusicInfos.size();
    }

    /**
     * Returns null for every position, and getItemId returns 0, so only getView reads the list.
     */
    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup arg2) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.sv_select_music_localitem,
                            null);
            holder = new ViewHolder();
            holder.musicTitle = (TextView) convertView.findViewById(R.id.sv_select_music_local_title);
            holder.musicRow = convertView;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.musicTitle.setText(mMusicInfos.get(position).getTitle());
        // The listener is replaced on every bind so that it captures the row's current position;
        // the cast throws ClassCastException if the activity does not implement the callback.
        holder.musicRow.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onClicked(View v) {
                ((SelectLocalMusicCallback) activity).OnSelectMusic(mMusicInfos.get(position));
            }
        });

        return convertView;
    }

    protected class ViewHolder {
        TextView musicTitle;
        View     musicRow;
    }
}

/*
 * Shows music categories from ResourceManager as a vertical list. Its first row opens local music
 * selection, and each other row holds a horizontal list of that category's tracks. Tapping a track
 * records its asset path, marks it in that row's adapter, clears the mark in any previously marked
 * row and plays it through one shared MediaPlayer that the lifecycle methods pause, resume and
 * release. Confirm returns the chosen path as the "musicPath" extra with RESULT_CANCELED, back
 * returns an empty Intent with RESULT_OK, and a RESULT_CANCELED from the local-music screen is
 * passed on unchanged.
 */
package com.yy.shortvideo.activities;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.yy.shortvideo.R;
import com.yy.shortvideo.adapters.MusicListAdapter;
import com.yy.shortvideo.entity.MusicInfo;
import com.yy.shortvideo.model.ResourceManager;
import com.yy.shortvideo.utils.Log;
import com.yy.shortvideo.utils.OnSingleClickListener;
import com.yy.shortvideo.view.HorizontalListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 选择音乐的Activity
 *
 */
public class SelectMusicActivity extends BaseActivity {

    private String                TAG                     = "SelectMusicActivity";
    private ListView              musicTypeList;

    private ArrayList<MusicItem>  musicItems;

    private ImageButton           backBtn;
    private ImageButton           confirmBtn;
    /**
     * Asset path of the last tapped track, null until a track is tapped; confirm refuses to finish
     * while it is null or empty, and onResume uses it to decide whether to restart playback.
     */
    private String                selectedMusicPath;

    private MusicInfoAdapter      mInfoAdapter;
    /**
     * Sample rate passed in under "sampleRate", or -1 when absent, handed unchanged to the
     * local-music screen.
     */
    private int                   mCurrentSampleRate;
    /**
     * One player shared by all rows: created in onCreate, reset before each new track, released
     * and nulled in onDestroy.
     */
    MediaPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_music);

        mCurrentSampleRate = getIntent().getIntExtra("sampleRate", -1);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        musicTypeList = (ListView) findViewById(R.id.lv_select_music);

        // musicItems must exist before the adapter is built, because the adapter keeps this same
        // list object.
        initMusicInfoList();
        mInfoAdapter = new MusicInfoAdapter(musicItems);
        musicTypeList.setAdapter(mInfoAdapter);

        backBtn = (ImageButton) findViewById(R.id.ib_select_music_back);
        confirmBtn = (ImageButton) findViewById(R.id.ib_select_music_confirm);


        backBtn.setOnClickListener(singleClickListener);
        confirmBtn.setOnClickListener(singleClickListener);

        player = new MediaPlayer();
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                Log.i(TAG, "play music error");
                // Reset, not released: the next pick reuses this player.
                mediaPlayer.reset();
                // Returning false reports the error as not handled.
                return false;
            }
        });
        player.setLooping(true);
    }

    /**
     * 初始化音乐列表.
     */
    private void initMusicInfoList() {
        // Builds one MusicItem per map entry in the map's iteration order, so row order follows
        // whatever ordering ResourceManager's map has.
        musicItems = new ArrayList<MusicItem>();
        ResourceManager instance = ResourceManager.getInstance();
        Map<String, List<MusicInfo>> musicInfo = instance.getMusicInfo();
        for (Map.Entry<String, List<MusicInfo>> entry : musicInfo.entrySet()) {
            MusicItem musicItem = new MusicItem();
            musicItem.setType(entry.getKey());
            // The cast requires the map values to be ArrayLists; any other List type throws
            // ClassCastException here.
            musicItem.setMusicInfos((ArrayList<MusicInfo>) entry.getValue());
            musicItems.add(musicItem);
        }
    }

    /**
     * 音乐列表adapter.
     */
    public class MusicInfoAdapter extends BaseAdapter {

        /**
         * Same list as the activity's musicItems; list position i+1 shows element i.
         */
        ArrayList<MusicItem> musicItems;
        /**
         * Adapter of the row whose track is currently marked, used to clear that mark when a track
         * in another row is tapped.
         */
        private MusicListAdapter selectedAdapter;

        /**
         * Selection spans rows: selectedRow is the outer list position (categories start at 1) and
         * selectedPos the index inside that row's horizontal list; both stay -1 until the first
         * tap.
         */
        private int selectedRow = -1;
        private int selectedPos = -1;

        public MusicInfoAdapter(ArrayList<MusicItem> musicItems) {
            this.musicItems = musicItems;
        }

        @Override
        public int getCount() {
            // One extra row at position 0 for the local-music entry, so 3 categories give a count
            // of 4.
            return musicItems.size() + 1;
        }

        // Row 0 and the category rows have different layouts, so each is recycled only as its own.
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder vHolder;
            if (convertView == null) {

                vHolder = new ViewHolder();
                // A fresh view takes its layout from its position; getItemViewType keeps recycled
                // views within their own type, so the holder fields match the layout.
                if (position != 0) {
                    convertView = getLayoutInflater().inflate(R.layout.select_music_typeitem, null);
                    vHolder.typeText = (TextView) convertView.findViewById(R.id.tv_select_music_type);
                    vHolder.mListView = (HorizontalListView) convertView.findViewById(R.id.hlv_music);
                } else {
                    convertView = getLayoutInflater().inflate(R.layout.select_local_music_typeitem, null);
                }

                // Position 0's holder stays empty and is stored only so the getTag cast works when
                // that view is recycled.
                convertView.setTag(vHolder);
                Log.i(TAG, "convert view empty:" + position);
            } else {
                vHolder = (ViewHolder) convertView.getTag();
            }

            if (position == 0) {
                convertView.findViewById(R.id.sv_select_music_local_cover).setOnClickListener(singleClickListener);
            } else {
                // Captured for the click listener, which runs later, after the row may have been
                // bound again.
                final int currentRow = position;
                // 音乐列表
                MusicListAdapter adapter = new MusicListAdapter(getBaseContext(),
                        musicItems.get(position - 1).getMusicInfos());
                // A new track adapter is built on every bind, so any mark has to be reapplied
                // below.
                vHolder.mListView.setAdapter(adapter);
                // 点选音乐后记录选中项并播放
                vHolder.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {

                        // Marks the tapped item, then unmarks the old adapter only if it is a
                        // different object. For example, tapping track 2 in row 1 and then track 0
                        // in row 3 clears row 1's mark and leaves selectedRow 3, selectedPos 0.
                        adapter.notifyDataSetChanged(pos);
                        selectedPos = pos;
                        if (selectedAdapter != null && selectedAdapter != adapter) {
                            selectedAdapter.notifyDataSetChanged(-1);
                        }
                        selectedRow = currentRow;
                        selectedAdapter = adapter;
                        // The item's url is an asset path that playMusic opens.
                        selectedMusicPath = ((MusicInfo) adapter.getItem(pos)).getUrl();
                        playMusic(selectedMusicPath);
                    }
                });

                // Restores the mark when the selected row is bound again after scrolling, and
                // repoints selectedAdapter at the new adapter so that a later tap in another row
                // clears the mark that is visible.
                if (selectedRow == currentRow) {
                    adapter.notifyDataSetChanged(selectedPos);
                    selectedAdapter = adapter;
                }
                vHolder.typeText.setText(musicItems.get(position - 1).getType());
            }

            return convertView;
        }

        public class ViewHolder {
            TextView typeText;
            HorizontalListView mListView;
        }

        /**
         * Opens the path inside the app's assets, resets the shared player and plays it
         * synchronously through prepare(). If openFd fails, reset never runs and the previous
         * track keeps playing. If setDataSource or prepare fails, the player is left reset and
         * silent. In both cases only a log entry is written, and the descriptor, once opened, is
         * closed in finally.
         */
        private void playMusic(String musicPath) {

            AssetFileDescriptor assetFileDescriptor = null;
            try {
                assetFileDescriptor = getAssets().openFd(musicPath);
                player.reset();
                player.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                player.prepare();
                player.start();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "set music path failed");
            } finally {
                if (assetFileDescriptor != null) {
                    try {
                        assetFileDescriptor.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 音乐类别及其音乐列表.
     */
    public class MusicItem {

        private String              type;

        private ArrayList<MusicInfo> musicInfos;

        private String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public ArrayList<MusicInfo> getMusicInfos() {
            return musicInfos;
        }

        public void setMusicInfos(ArrayList<MusicInfo> musicInfos) {
            this.musicInfos = musicInfos;
        }
    }

    OnSingleClickListener singleClickListener = new OnSingleClickListener() {
        @Override
        public void onClicked(View v) {
            // Shared by the back button, the confirm button and the local-music cover in row 0,
            // told apart by view id.
            int id = v.getId();
            if (id == R.id.ib_select_music_back) {
                Intent data = new Intent();
                setResult(RESULT_OK, data);
                finish();
            } else if (id == R.id.ib_select_music_confirm) {
                if (selectedMusicPath == null || selectedMusicPath.isEmpty()) {
                    Toast.makeText(SelectMusicActivity.this,
                            getString(R.string.sv_selectmusic_select_music_tips),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent data = new Intent();
                data.putExtra("musicPath", selectedMusicPath);
                // The selection comes back under RESULT_CANCELED, the same code onActivityResult
                // forwards from the local-music screen.
                setResult(RESULT_CANCELED, data);
                finish();
            } else if (id == R.id.sv_select_music_local_cover) {

                // Request code 0 is never checked; onActivityResult decides by resultCode alone.
                startActivityForResult(new Intent(SelectMusicActivity.this,SelectLocalMusicActivity.class)
                                           .putExtra("sampleRate", mCurrentSampleRate),
                        0);

            }
        }
    };

    @Override
    protected void onDestroy() {
        if(player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // isPlaying can throw IllegalStateException in some player states; any exception is
        // swallowed so pausing never crashes the screen.
        if(player != null) {
            try {
                if(player.isPlaying()) {
                    player.pause();
                }
             } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(player != null) {
            try {
                // Restarts only once a track has been picked; if the last prepare failed, start
                // throws and the exception is ignored.
                if (!player.isPlaying() && selectedMusicPath != null) {
                    player.start();
                }
                
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // RESULT_OK from the local screen keeps this screen open; RESULT_CANCELED closes it and
        // passes the child's data on as this screen's result.
        if (resultCode != RESULT_OK) {

            if (resultCode == RESULT_CANCELED) {
                setResult(RESULT_CANCELED, data);
                finish();

            }
        }
    }
}

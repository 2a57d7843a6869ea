/*
 * Lists local music for the user to choose and trim, and returns the trimmed file's path. onCreate
 * starts a background thread that queries MediaStore audio. The thread keeps .mp3 and .m4a files
 * of at least MIN_MUSIC_DURATION ms and posts the list to mHandler. mHandler appends the list to
 * the one the adapter shows, on the main thread. Picking a song opens CutMusicPopupWindow with the
 * window dimmed, and its confirm callback ends the activity with the path in "musicPath".
 */
package com.yy.shortvideo.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Toast;

import com.yy.shortvideo.R;
import com.yy.shortvideo.adapters.LocalMusicAdapter;
import com.yy.shortvideo.callback.SelectLocalMusicCallback;
import com.yy.shortvideo.entity.MusicInfo;
import com.yy.shortvideo.utils.OnSingleClickListener;
import com.yy.shortvideo.view.CutMusicPopupWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SelectLocalMusicActivity extends BaseActivity implements SelectLocalMusicCallback {

	protected ListView mListView;
	protected List<MusicInfo> mMusicInfos;
	protected LocalMusicAdapter mAdapter;
	/**
	 * Passed through to CutMusicPopupWindow. It is -1 when the caller gave no "sampleRate" extra.
	 */
	protected int mCurrentSampleRate;
	/**
	 * Songs shorter than 8000ms are left out of the list.
	 */
	protected static final int MIN_MUSIC_DURATION = 8000;
	private final int MSG_GET_LOCALMUSIC = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sv_select_localmusic_activity);
		mCurrentSampleRate = getIntent().getIntExtra("sampleRate", -1);
		mListView = (ListView) findViewById(R.id.sv_select_music_local_itemlist);
		mMusicInfos = new ArrayList<>();
		// The adapter holds this same list object, so items appended by the handler appear after
		// notifyDataSetChanged.
		mAdapter = new LocalMusicAdapter(this, mMusicInfos);
		mListView.setAdapter(mAdapter);
		findViewById(R.id.sv_select_local_music_back).setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onClicked(View v) {
				setResult(RESULT_OK);
				SelectLocalMusicActivity.this.finish();				
			}
		});
        new Thread(new Runnable(){
			@Override
			public void run() {
				getLocalMusicList();
			}            	
        }).start();
	}
	/**
	 * Runs off the UI thread. It builds its own list and hands it over in a Message, so
	 * mMusicInfos is only changed on the main thread. Rows arrive sorted by TITLE_KEY.
	 */
	protected void getLocalMusicList() {
		Cursor musicCursor = getContentResolver()
				.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null,
						null, MediaStore.Audio.Media.TITLE_KEY);
		if (musicCursor == null) {
			// 在后台线程中调用，Toast 需在 UI 线程显示
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(SelectLocalMusicActivity.this, getResources().getString(R.string.sv_select_music_local_nomusic), Toast.LENGTH_SHORT).show();
				}
			});
			return;
		}
		List<MusicInfo> localMusicInfos = new ArrayList<MusicInfo>();
		try {
			while (musicCursor.moveToNext()) {
				String musicFilePath = musicCursor.getString(musicCursor
						.getColumnIndex(MediaStore.Audio.Media.DATA));
				int duration = musicCursor.getInt(musicCursor
						.getColumnIndex(MediaStore.Audio.Media.DURATION));
				// The extension check ignores case: "Song.MP3" passes and "song.flac" is skipped.
				if (!((musicFilePath.toLowerCase().endsWith(".mp3")) || (musicFilePath
						.toLowerCase().endsWith(".m4a"))))
					continue;
				if (duration < MIN_MUSIC_DURATION)
					continue;
				MusicInfo music = new MusicInfo();
				music.setTitle(musicCursor.getString(musicCursor
						.getColumnIndex(MediaStore.Audio.Media.TITLE)));
				music.setDuration(musicCursor.getInt(musicCursor
						.getColumnIndex(MediaStore.Audio.Media.DURATION)));
				music.setUrl(musicCursor.getString(musicCursor
						.getColumnIndex(MediaStore.Audio.Media.DATA)));
				localMusicInfos.add(music);
			}
		} finally {
			// Closed in finally, so the cursor is released even if reading a column throws.
			musicCursor.close();
		}
		Message message = new Message();
		message.obj = localMusicInfos;
		message.what = MSG_GET_LOCALMUSIC;
		// Nothing is sent when the query returns null, so in that case the list stays empty apart
		// from the toast.
		mHandler.sendMessage(message);
	}
	/**
	 * Created with the activity, so it handles messages on the main thread's looper.
	 */
	Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case MSG_GET_LOCALMUSIC:
					List<MusicInfo> localMusicInfos = (List<MusicInfo>)msg.obj;
					// Appends to the existing list rather than replacing it.
					for (MusicInfo info : localMusicInfos) {
						mMusicInfos.add(info);
					}
					mAdapter.notifyDataSetChanged();
					break;
				default:
					break;
			}
		}
	};
	@Override
	public void OnSelectMusic(MusicInfo musicInfo) {
		File f = new File(musicInfo.getUrl());
		// A MediaStore row can point to a file that no longer exists. Picking such a row only
		// shows a toast.
		if (!f.exists()) {
			Toast.makeText(this, getResources().getString(R.string.sv_cutmusicpopupwindow_file_notexist), Toast.LENGTH_SHORT).show();
			return;
		}
		CutMusicPopupWindow cutMusicPopupWindow = new CutMusicPopupWindow(this, musicInfo, mCurrentSampleRate);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Dims this activity's window to half opacity behind the popup.
		lp.alpha = 0.5f;
		getWindow().setAttributes(lp);
		cutMusicPopupWindow.showAsDropDown(findViewById(R.id.sv_select_local_music_tab));		
	}
	@Override
	public void OnCutMusicConfirm(String musicPath) {
		Intent intent = new Intent();
		intent.putExtra("musicPath", musicPath);
		// RESULT_CANCELED carries "musicPath". The back button and back press return RESULT_OK
		// with no data.
		setResult(RESULT_CANCELED, intent);
		finish();
	}
	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		finish();
	}
}

/*
 * Two hooks: one receives a confirmed cut-music path, the other a chosen MusicInfo.
 */
package com.yy.shortvideo.callback;

import com.yy.shortvideo.entity.MusicInfo;

public interface SelectLocalMusicCallback {
    void OnCutMusicConfirm(String path);
    void OnSelectMusic(MusicInfo musicInfo);
}

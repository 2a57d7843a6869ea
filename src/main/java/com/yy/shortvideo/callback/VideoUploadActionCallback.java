/*
 * Hooks that each take a VideoInfo, to re-upload it, delete it or remove its upload.
 */
package com.yy.shortvideo.callback;

import com.yy.shortvideo.entity.VideoInfo;

public interface VideoUploadActionCallback {
    void OnReUpload(VideoInfo videoInfo);
    void OnDeleteVideo(VideoInfo videoInfo);
    void OnRemoveUpload(VideoInfo videoInfo);
}

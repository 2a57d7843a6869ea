/*
 * Single callback that receives a result path as a String.
 */
package com.yy.shortvideo.callback;

public interface CameraResultCallback {
    void OnResultCallback(String resultPath);
}

/*
 * Hooks for audio decoding: start, each frame's bytes with pts, finish, pause and restart.
 */
package com.yy.shortvideo.callback;

public interface AudioDecodeCallback {
    void preStart();

    void decodeAFrame(byte[] data, long pts);

    void decodeFinished();

    void onPause();

    void onRestart();
}

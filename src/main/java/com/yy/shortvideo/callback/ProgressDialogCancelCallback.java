/*
 * Single no-argument hook, onCancel, for a progress dialog that can be cancelled.
 */
package com.yy.shortvideo.callback;

public interface ProgressDialogCancelCallback {
    void onCancel();
}

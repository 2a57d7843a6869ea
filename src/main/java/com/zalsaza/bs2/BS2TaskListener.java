/*
 * Callback interface through which a task reports its start, its progress, the server's answer or
 * a failure before one, and its end.
 */
package com.zalsaza.bs2;

import com.zalsaza.bs2.ret.CallRet;

/**
 * Hears a task's course. onBeginOfTask, onResult and the first onProgress calls come from the
 * task's worker thread; onEndOfTask, OnError and onProgress(100) from the main thread.
 */
public interface BS2TaskListener {
	void onBeginOfTask();

	void onEndOfTask();

	/** Percent done: 0, 50 and 100. */
	void onProgress(int percent);

	/** The server's answer, whatever its status. */
	void onResult(CallRet ret);

	/** The task failed before it had an answer. */
	void OnError(Result result);
}

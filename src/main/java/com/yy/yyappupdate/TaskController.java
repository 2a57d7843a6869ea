/*
 * The flag is volatile, so a stop() from the main thread is seen by the download on the worker
 * thread.
 */
package com.yy.yyappupdate;

/**
 * 任务控制器，用于停止下载
 */
public final class TaskController {

	private volatile boolean mStopped;

	/**
	 * A stopped download keeps no file and ends with onDownloadFailed.
	 */
	public void stop() {
		mStopped = true;
	}

	public boolean isStopped() {
		return mStopped;
	}
}

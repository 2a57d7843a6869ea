/*
 * One worker thread runs tasks one at a time, in submission order. The main-looper Handler is
 * where tasks post their callbacks.
 */
package com.yy.yyappupdate.tasks;

import android.os.Handler;
import android.os.Looper;

import com.yy.yyappupdate.http.HttpService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 任务引擎：任务在一个后台线程上依次执行，回调经notifier回到主线程
 */
public final class TaskEngine {

	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private final Handler mNotifier = new Handler(Looper.getMainLooper());

	TaskEngine() {
		// The SDK's HTTP service lives as long as the engine: its pool runs the retries on
		// backup URLs.
		HttpService.getInstance().initService(null);
	}

	public Handler getNotifier() {
		return mNotifier;
	}

	public void executeTask(Runnable task) {
		// After shutdown this throws RejectedExecutionException.
		mExecutor.execute(task);
	}

	/**
	 * Tasks already queued still run, and it waits for them (at most 5 s): the log flush that
	 * unInit queues is written before the app's process ends.
	 */
	public void shutdown() {
		// Refuses new tasks first, then stops the HTTP service. A false return from
		// awaitTermination on timeout is ignored.
		mExecutor.shutdown();
		HttpService.getInstance().unInitService();
		try {
			mExecutor.awaitTermination(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that the wait cleared, so the caller can see it.
			Thread.currentThread().interrupt();
		}
	}
}

/*
 * Puts a RetryListener between HttpTask and the caller, so every result passes through onConnected
 * or retryOrFail first. Subclasses override onConnected and call retryOrFail on bad answers.
 */
package com.yy.yyappupdate.http;

/**
 * 可重试的HTTP任务：连接失败时依次换下一个备用地址重试，全部失败后才通知调用者
 */
abstract class HttpRetryableTask extends HttpTask {

	/**
	 * 执行重试任务
	 */
	public interface RetryExecutor {
		void executeRetryTask(Runnable task);
	}

	private final String[] mBackUrls;
	private final RetryExecutor mExecutor;
	private final HttpService.onHttpConnectListener mUserListener;
	private int mUrlIndex;

	HttpRetryableTask(String[] backUrls, HttpService.onHttpConnectListener listener, RetryExecutor executor) {
		// Starts on the first URL, and an empty array throws here. The caller's listener is held
		// apart and reached only at the end.
		super(backUrls[0], null);
		mBackUrls = backUrls;
		mExecutor = executor;
		mUserListener = listener;
		setListener(new RetryListener());
	}

	/**
	 * 连接成功的处理，默认交给调用者
	 */
	void onConnected(int responseCode, HttpService.onHttpConnectListener.HttpResponse response) {
		if (mUserListener != null)
			mUserListener.onHttpConnectedSuccess(responseCode, response);
	}

	/**
	 * Runs a copy of this task on the next URL, or tells the caller after the last URL failed.
	 */
	void retryOrFail(String msg) {
		// With 3 URLs, a failure on index 0 or 1 queues a copy for the next URL. A failure on
		// index 2 tells the caller, with that last message.
		if (mUrlIndex + 1 < mBackUrls.length) {
			HttpRetryableTask next = (HttpRetryableTask) clone();
			next.mUrlIndex = mUrlIndex + 1;
			next.mUrl = mBackUrls[next.mUrlIndex];
			// The new listener is bound to next, so its results continue from next's index rather
			// than this one's.
			next.setListener(next.new RetryListener());
			mExecutor.executeRetryTask(next);
		} else if (mUserListener != null) {
			mUserListener.onHttpConnectedFailed(msg);
		}
	}

	private class RetryListener implements HttpService.onHttpConnectListener {

		@Override
		public void onHttpConnectedSuccess(int responseCode, HttpResponse response) {
			onConnected(responseCode, response);
		}

		@Override
		public void onHttpConnectedFailed(String msg) {
			retryOrFail(msg);
		}
	}
}

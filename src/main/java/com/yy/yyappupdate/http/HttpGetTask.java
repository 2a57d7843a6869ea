/*
 * Supplies the retry logic with its connect step, a plain GET. The one-URL constructor wraps the
 * URL in a one-element list, so its first failure goes straight to the caller.
 */
package com.yy.yyappupdate.http;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * HTTP GET请求任务
 */
class HttpGetTask extends HttpRetryableTask {

	HttpGetTask(String[] backUrls, HttpService.onHttpConnectListener listener, RetryExecutor executor) {
		super(backUrls, listener, executor);
	}

	HttpGetTask(String url, HttpService.onHttpConnectListener listener, RetryExecutor executor) {
		this(new String[] { url }, listener, executor);
	}

	@Override
	void httpConnect(HttpURLConnection conn) throws IOException {
		conn.setRequestMethod("GET");
		conn.connect();
	}
}

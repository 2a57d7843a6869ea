/*
 * Adds saving to the GET task. A 200 body is copied to the file, and only a complete copy reaches
 * the caller. A wrong code or a write error moves on to the next URL, the same as a failed
 * connection.
 */
package com.yy.yyappupdate.http;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * HTTP下载任务：应答200时把数据保存到savepath再通知调用者，否则换下一个地址
 */
class HttpDownloadTask extends HttpGetTask {

	private final String mSavePath;

	HttpDownloadTask(String[] backUrls, String savepath, HttpService.onHttpConnectListener listener,
			RetryExecutor executor) {
		super(backUrls, listener, executor);
		mSavePath = savepath;
	}

	@Override
	void onConnected(int responseCode, HttpService.onHttpConnectListener.HttpResponse response) {
		if (responseCode != HttpURLConnection.HTTP_OK) {
			retryOrFail("response code " + responseCode + " from " + mUrl);
			return;
		}

		// FileOutputStream truncates, so a retry on the next URL overwrites any partial file. Both
		// streams are closed before the caller is told.
		try (InputStream in = response.getInputStream(); OutputStream out = new FileOutputStream(mSavePath)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
		} catch (IOException ex) {
			retryOrFail(ex.toString());
			return;
		}

		super.onConnected(responseCode, response);
	}
}

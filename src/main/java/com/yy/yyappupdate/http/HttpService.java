package com.yy.yyappupdate.http;

import android.annotation.TargetApi;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 发送HTTP请求类
 */
public class HttpService implements HttpRetryableTask.RetryExecutor {

	/**
	 * Single shared instance. Its executor is set by initService and cleared by unInitService.
	 */
	private static HttpService S_INSTANCE = new HttpService();
	private ExecutorService mExecutor;

	private HttpService() {
	}

	public static HttpService getInstance() {
		return S_INSTANCE;
	}

	/**
	 * 初始化http请求服务对象
	 *
	 * @param executor 线程池对象
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void initService(ExecutorService executor) {
		// The default pool has one thread and an unbounded queue. Async requests run one at a time
		// in submission order and are never rejected for capacity.
		if (executor == null) {
			// 初始化默认线程池
			ThreadPoolExecutor defaultExecutor = new ThreadPoolExecutor(1, 1, 60,
					TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				// This lets the lone core thread exit after 60 s idle. The method exists only from
				// API 9, hence the version check.
				defaultExecutor.allowCoreThreadTimeOut(true);
			}
			mExecutor = defaultExecutor;

		} else {
			// A caller-supplied executor is used as is, and unInitService will shut it down as
			// well.
			mExecutor = executor;
		}
	}

	/**
	 * 反初始化http请求服务对象
	 *
	 */
	public void unInitService() {
		if (mExecutor != null) {
			mExecutor.shutdown();
			// From here on async calls throw, while retry tasks run inline on the calling thread.
			mExecutor = null;
		}
	}

	@Override
	public void executeRetryTask(Runnable task) {
		// With no executor, retries run synchronously, so the blocking get and download keep
		// working before init or after unInitService.
		if (mExecutor == null) {
			task.run();
		} else {
			mExecutor.execute(task);
		}
	}

	/**
	 * 发送GET异步请求
	 *
	 * @param backUrls 待请求服务器地址
	 * @param listener 处理数据回调函数
	 */
	public void getAsync(final String[] backUrls,
			onHttpConnectListener listener) {
		if (mExecutor == null)
			throw new IllegalStateException("http service not init");

		mExecutor.execute(new HttpGetTask(backUrls, listener, this));
	}

	/**
	 * 发送异步下载请求
	 *
	 * @param backUrls 待请求服务器地址
	 * @param savepath 保存到本地的路径
	 * @param listener 处理数据回调函数
	 */
	public void downloadAsync(String[] backUrls, String savepath,
			onHttpConnectListener listener) {
		if (mExecutor == null)
			throw new IllegalStateException("http service not init");

		mExecutor.execute(new HttpDownloadTask(backUrls, savepath, listener, this));
	}

	/**
	 * 发送GET同步请求
	 *
	 * @param url 待请求服务器地址
	 * @param listener 处理数据回调函数
	 */
	public void get(String url, onHttpConnectListener listener) {
		// This needs no executor and runs entirely on the calling thread.
		new HttpGetTask(url, listener, this).run();
	}

	/**
	 * 发送GET同步请求
	 *
	 * @param backUrls 待请求服务器地址
	 * @param listener 处理数据回调函数
	 */
	public void get(String[] backUrls, onHttpConnectListener listener) {
		new HttpGetTask(backUrls, listener, this).run();
	}

	/**
	 * 发送同步下载请求
	 *
	 * @param backUrls 待请求服务器地址
	 * @param savepath 保存到本地的路径
	 * @param listener 处理数据回调函数
	 */
	public void download(String[] backUrls, String savepath,
			onHttpConnectListener listener) {
		new HttpDownloadTask(backUrls, savepath, listener, this).run();
	}

	/**
	 * Http请求结果处理接口
	 */
	public interface onHttpConnectListener {

		public interface HttpResponse {

			/**
			 * 获取连接应答码
			 *
			 * @return 应答码
			 * @throws IOException, SocketTimeoutException
			 */
			public int getResponseCode() throws IOException;

			/**
			 * 获取远程连接数据流
			 *
			 * @return 数据流
			 * @throws IOException, SocketTimeoutException
			 */
			public InputStream getInputStream() throws IOException;

			/**
			 * 获取数据长度
			 *
			 * @return 长度未知时返回-1
			 */
			public int getContentLength();
		}

		/**
		 * 处理请求成功事件
		 *
		 * @param responseCode
		 *            请求应答码
		 * @param response
		 *            应答对象
		 */
		void onHttpConnectedSuccess(int responseCode, HttpResponse response);

		/**
		 * 处理请求失败事件
		 *
		 * @param msg 错误信息
		 */
		void onHttpConnectedFailed(String msg);
	}
}

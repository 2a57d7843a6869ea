/*
 * Base for one HTTP attempt. run opens a connection to mUrl with 3-second connect and read
 * timeouts, lets the subclass's httpConnect drive the request, and then gives the listener the
 * response code and a view of the connection. An IOException, including a malformed URL, goes to
 * onHttpConnectedFailed instead. The connection is disconnected in finally, so the listener must
 * read the response inside its callback. clone yields a shallow copy whose listener setListener
 * can replace.
 */
package com.yy.yyappupdate.http;

import android.os.Build;

import com.yy.yyappupdate.log.ULog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 远程HTTP连接处理的抽象类，派生子类继承此类实现功能
 * 
 */
abstract class HttpTask implements Cloneable, Runnable {

	/**
	 * 请求url地址
	 */
	String mUrl;

	/**
	 * 请求应答结果处理回调函数
	 */
	private HttpService.onHttpConnectListener mListener;

	/**
	 * 网络超时值(3秒)
	 */
	private static final int HTTP_TIME_OUT = 3000;

	public HttpTask(String sUrl, HttpService.onHttpConnectListener listener) {
		mUrl = sUrl;
		mListener = listener;
	}

	/**
	 * 设置回调函数对象，用于系列任务，更新回调处理函数
	 */
	void setListener(HttpService.onHttpConnectListener listener) {
		mListener = listener;
	}

	public void run() {
		HttpURLConnection conn = null;

		try {
			URL url = new URL(mUrl);

			conn = (HttpURLConnection) url.openConnection();

			conn.setConnectTimeout(HTTP_TIME_OUT);// 3秒

			conn.setReadTimeout(HTTP_TIME_OUT);// 3秒
			
			// Above API 13 the request asks the server to close the connection rather than keep it
			// alive.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {//android 4.0
				conn.setRequestProperty("Connection", "close");
			}
			httpConnect(conn);

			if (mListener != null) {
				// The response code is read only when a listener exists; without one the task just
				// performs the request.
				int resCode = conn.getResponseCode();
				mListener.onHttpConnectedSuccess(resCode, new HttpResponseImpl(conn));
			}

		} catch (IOException ex) {
			ULog.e("Connected Error! Exceptioin:" + ex.toString());

			if (mListener != null)
				mListener.onHttpConnectedFailed(ex.toString());
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	@Override
	public String toString() {
		return "url=" + mUrl;
	}

	@Override
	protected HttpTask clone() {
		HttpTask cloneobj = null;

		try {
			cloneobj = (HttpTask) super.clone();

		} catch (CloneNotSupportedException e) {
			// 已实现Cloneable，不会发生
		}
		return cloneobj;
	}

	/**
	 * 执行具体请求任务，返回请求的数据
	 */
	abstract void httpConnect(HttpURLConnection conn) throws IOException;
	
	/**
	 * Reads go straight to the live connection, so they work only before run's finally block
	 * disconnects it.
	 */
	private static class HttpResponseImpl implements HttpService.onHttpConnectListener.HttpResponse {
		
		private HttpURLConnection mConnection;
		
		public HttpResponseImpl(HttpURLConnection conn) {
			mConnection = conn;
		}
		
		@Override
		public int getResponseCode() throws IOException {
		    
			return mConnection.getResponseCode();
		}

		@Override
		public InputStream getInputStream() throws IOException {

			return mConnection.getInputStream();
		}

		@Override
		public int getContentLength() {
			
			return mConnection.getContentLength();
		}
	}
}

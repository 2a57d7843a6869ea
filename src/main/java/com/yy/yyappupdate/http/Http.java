package com.yy.yyappupdate.http;

/**
 * Http同步请求(get,download)与异步请求(getAsync,downloadAsync)类
 * 
 */
public final class Http {
	
	/**
	 * 发送GET异步请求
	 * 
	 * @param backUrls： 待请求服务器地址
	 * @param listener： 处理回调函数
	 */
	public static void getAsync(String[] backUrls,
                                HttpService.onHttpConnectListener listener) {
		// The async variants throw IllegalStateException until HttpService.initService has been
		// called.
		HttpService.getInstance().getAsync(backUrls, listener);
	}
	
	/**
	 * 发送异步下载请求
	 * 
	 * @param backUrls： 待请求服务器地址
	 * @param savepath： 保存到本地的路径
	 * @param listener： 处理回调函数
	 */
	public static void downloadAsync(String[] backUrls,
                                     String savepath,
                                     HttpService.onHttpConnectListener listener) {
		HttpService.getInstance().downloadAsync(backUrls, savepath, listener);
	}
	
	/**
	 * 发送GET同步请求
	 * 
	 * @param url： 待请求服务器地址
	 * @param listener： 处理回调函数
	 * @note 该接口为同步：要等服务器返回或超时才返回,注意调用场合
	 */
	public static void get(String url,
                           HttpService.onHttpConnectListener listener) {
		// This runs on the caller's thread and blocks until a response or timeout. The listener is
		// called before this returns.
		HttpService.getInstance().get(url, listener);
	}
	
	/**
	 * 发送GET同步请求
	 * 
	 * @param backUrls： 待请求服务器地址
	 * @param listener： 处理数据回调函数
	 * @note 该接口为同步：要等服务器返回或超时才返回,注意调用场合
	 */
	public static void get(String[] backUrls,
                           HttpService.onHttpConnectListener listener) {
		HttpService.getInstance().get(backUrls, listener);
	}
	
	/**
	 * 发送同步下载请求
	 * 
	 * @param backUrls： 待请求服务器地址
	 * @param savepath： 保存到本地的路径
	 * @param listener： 处理数据回调函数
	 * @note 该接口为同步：要等下载对象或超时才返回,注意调用场合
	 */
	public static void download(String[] backUrls,
                                String savepath,
                                HttpService.onHttpConnectListener listener) {
		HttpService.getInstance().download(backUrls, savepath, listener);
	}
}

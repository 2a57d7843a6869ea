/*
 * onQueryFailed also covers non-200 answers and JSON without the expected fields; build is 0 when
 * the answer lacks it.
 */
package com.yy.yyappupdate.callback;

/**
 * 查询更新结果回调，在主线程调用
 */
public interface IUpdateQueryCallback {

	/**
	 * @param version 新版本号
	 * @param build 新版本的构建号
	 * @param apkUrls 安装包下载地址，依次尝试
	 */
	void onUpdateAvailable(String version, int build, String[] apkUrls);

	void onNoUpdate();

	void onQueryFailed(String msg);
}

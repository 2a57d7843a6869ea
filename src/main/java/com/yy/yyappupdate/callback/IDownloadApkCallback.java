/*
 * onDownloadSuccess gets the saved file's path, the same path that is later installed.
 */
package com.yy.yyappupdate.callback;

/**
 * 下载安装包结果回调，在主线程调用
 */
public interface IDownloadApkCallback {

	void onDownloadSuccess(String apkPath);

	void onDownloadFailed(String msg);
}

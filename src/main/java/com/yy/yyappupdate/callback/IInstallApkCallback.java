/*
 * onInstallFailed carries the text of the exception that startActivity threw.
 */
package com.yy.yyappupdate.callback;

/**
 * 调起安装界面结果回调，在主线程调用
 */
public interface IInstallApkCallback {

	void onInstallStarted(String apkPath);

	void onInstallFailed(String msg);
}

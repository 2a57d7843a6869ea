/*
 * Plain public fields, filled by the caller and read by the update tasks through an UpdateRequest.
 * context locates the APK folder and starts the installer; productId, sourceVersion, uniqueId and
 * languageName go into the query's parameters.
 */
package com.yy.yyappupdate;

import android.content.Context;

import com.yy.yyappupdate.log.LogWriter;

/**
 * 更新服务配置信息
 */
public class AppUpdateConfiguration {

	/**
	 * With isDebug set, the update server is debugHost instead of the release host.
	 */
	public boolean isDebug;
	public String debugHost;

	/**
	 * File the SDK's log lines are appended to, unless a logWriter takes them.
	 */
	public String logPath;
	public LogWriter logWriter;

	public Context context;

	/**
	 * The running app's version name. The download stores the new version in this same form, so
	 * the next start can tell that the install succeeded.
	 */
	public String sourceVersion;

	public String uniqueId;
	public String productId;
	public String secretKey;
	public String languageName;
}

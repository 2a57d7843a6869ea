/*
 * Provides one shared entry point for the app update flow. init stores the configuration, creates
 * the task engine and sets up logging. Each public action then builds a Runnable through
 * UpdateTaskFactory and hands it to that engine. Query, download and install share one request
 * object: each query replaces it and cancelUpdate clears it. Download and install go ahead only
 * when that request exists and its private state flag is at least 1 or 2 respectively. The query,
 * download, install and cancel calls throw IllegalStateException until init has run.
 */
package com.yy.yyappupdate;

import com.yy.yyappupdate.callback.IDownloadApkCallback;
import com.yy.yyappupdate.callback.IInstallApkCallback;
import com.yy.yyappupdate.callback.IUpdateQueryCallback;
import com.yy.yyappupdate.log.ULog;
import com.yy.yyappupdate.tasks.TaskEngine;
import com.yy.yyappupdate.tasks.TaskEngineFactory;
import com.yy.yyappupdate.tasks.UpdateTaskFactory;
import com.yy.yyappupdate.utility.UpdatePreferences;

/**
 * APK更新服务
 */
public final class AppUpdateService {

	private static final AppUpdateService S_INSTANCE = new AppUpdateService();
	private TaskEngine mTaskEngine;
	private AppUpdateConfiguration mConfiguration;
	/**
	 * Request shared by downloadApk and installApk; it is null before any query and after
	 * cancelUpdate.
	 */
	private AppUpdateRequestFactory.UpdateRequest mRequest;

	public boolean isDebug;
	public String debugHost;

	private AppUpdateService() {
	}

	public static AppUpdateService getInstance() {
		return S_INSTANCE;
	}

	/**
	 * 配置服务信息
	 * 
	 * @param config 服务配置信息
	 * @note 请在应用程序启动之时,第一时间调用
	 */
	public void init(AppUpdateConfiguration config) {
		if (config == null)
			throw new IllegalArgumentException("config is null!");

		mConfiguration = config;

		isDebug = mConfiguration.isDebug;
		debugHost = mConfiguration.debugHost;

		// The engine must exist before ULog.init, which receives it, and before
		// tryReportInstallSuccess, which queues its report task on it.
		mTaskEngine = TaskEngineFactory.createTaskEngine();
		ULog.init(mConfiguration.logPath, mConfiguration.logWriter, mTaskEngine);
		
		tryReportInstallSuccess();
	}

	/**
	 * 通过网络向服务端请求应用程序升级信息
	 * 
	 * @param uid 用户ID
	 * @param imid	用户IMID
	 * @param callback	回调函数对象
	 * @return true:成功 false:失败
	 */
	public boolean appUpdateQuery(long uid, long imid, IUpdateQueryCallback callback) {
		checkIsInited();

		// Each query replaces the shared request, so a later download or install works on this
		// newest one.
		mRequest = AppUpdateRequestFactory.createUpdateRequestToken(uid, imid, mConfiguration);

		Runnable task = UpdateTaskFactory.createUpdateQueryTask(3, mRequest,
				mTaskEngine.getNotifier(), callback);
		
		mTaskEngine.executeTask(task);
		
		// Always returns true once the task is queued; the query's outcome is left to the callback
		// passed to the task.
		return true;
	}

	/**
	 * 强制执行网络请求应用程序升级信息
	 * 
	 * @param callback	回调函数对象
	 * @note 适用于setting手动上网升级拉取
	 */
	public void forceUpdateQuery(IUpdateQueryCallback callback) {
		checkIsInited();

		mRequest = AppUpdateRequestFactory.createUpdateRequestToken(0, 0, mConfiguration);

		// Unlike appUpdateQuery, this builds the request with zero uid and imid and passes 1 where
		// that method passes 3.
		Runnable task = UpdateTaskFactory.createUpdateQueryTask(1, mRequest,
				mTaskEngine.getNotifier(), callback);

		mTaskEngine.executeTask(task);
	}

	/**
	 * 下载最新的APP安装包文件
	 * 
	 * @param callback	回调函数对象
	 * @param controller	自定义控制队象，用于停止下载等功能
	 * @return true:成功 false:失败
	 */
	public boolean downloadApk(IDownloadApkCallback callback,  TaskController controller) {
		checkIsInited();
		
		// Download needs a flag of at least 1. A null request or a lower flag logs an error and
		// returns false without queuing anything.
		boolean valid = checkRequestValid(1);
		
		if(!valid)
			return false;
		
		Runnable task = UpdateTaskFactory.createDownloadApkTask(mRequest, mTaskEngine.getNotifier(), callback);
		
		// Without a controller the download is queued as is; createTaskController supplies one
		// that can stop it.
		if (controller != null)
			UpdateTaskFactory.makeControllable(task, controller);
		
		mTaskEngine.executeTask(task);
		return true;
	}

	/**
	 * 安装下载好的最新APP安装包文件
	 * 
	 * @param callback	回调函数对象
	 * @return true:成功 false:失败
	 * @note 会调起安装界面
	 */
	public boolean installApk(IInstallApkCallback callback) {
		checkIsInited();
		
		// Install needs flag 2, one step above what download requires.
		boolean valid = checkRequestValid(2);
		
		if(!valid)
			return false;
		
		Runnable task = UpdateTaskFactory.createInstallApkTask(mRequest, mTaskEngine.getNotifier(), callback);
		
		mTaskEngine.executeTask(task);
		
		return true;
	}

	/**
	 * 取消更新
	 */
	public void cancelUpdate() {
		checkIsInited();
		// Dropping the request makes later downloadApk and installApk calls return false until a
		// new query sets one.
		mRequest = null;
	}

	/**
	 * 反初始化服务
	 * 
	 * @note 请在应用程序退出之时，最后时间调用
	 */
	public void unInit() {
		ULog.i("----AppUpdateService End----");
		// Flushing must come before ULog.unInit, because ULog then forgets the engine and flushLog
		// does nothing without it.
		ULog.flushLog();
		ULog.unInit();
		mTaskEngine.shutdown();
		mTaskEngine = null;
		// Clearing the configuration makes later checked calls throw until init runs again.
		mConfiguration = null;
	}

	/**
	 * 创建一个可控的控制器，用于控制程序下载等功能
	 * 
	 * @return 控制对象
	 * 
	 * @see downloadApk
	 */
	public static TaskController createTaskController() {
		
		return UpdateTaskFactory.createTaskController();
	}

	/**
	 * 尝试上报安装成功
	 */
	private void tryReportInstallSuccess() {
		// 尝试读取之前下载文件的版本号
		String preVersion = new UpdatePreferences(mConfiguration.context).get("pref_target_ver");
		
		// 版本号相同，表明安装成功
		if (mConfiguration.sourceVersion.equalsIgnoreCase(preVersion)) {
			// Reached only when the stored target version equals the running version ignoring
			// case, e.g. stored "2.1.0" and running "2.1.0". A missing stored value gives null,
			// which never matches.
			Runnable reportTask = UpdateTaskFactory.createReportSuccessTask(mConfiguration.context, 
					mConfiguration.uniqueId, mConfiguration.productId, mConfiguration.secretKey, mConfiguration.languageName);
			
			mTaskEngine.executeTask(reportTask);
		}
	}

	/**
	 * 检查服务是否已经初始化
	 */
	private void checkIsInited() {
		if (mConfiguration == null)
			throw new IllegalStateException("AppUpdateServices must init with config first!");
	}

	/**
	 * 检查请求是否合法来自上一个动作执行的状态
	 * 
	 * @param minRequiredState 至少要满足的上一个动作执行的状态
	 * @return 满足返回true 否则返回false
	 */
	private boolean checkRequestValid(int minRequiredState) {
		boolean result = false;
		
		// A null request fails first, then a low flag. For example, flag 1 passes downloadApk's
		// minimum of 1 but fails installApk's minimum of 2.
		if (mRequest == null) {
			ULog.e("request is null");
		} else if (mRequest.mPrivateStateFlag < minRequiredState) {
			ULog.e("request is not satisfied! Is previous task success?");
		} else {
			result = true;
		}
		
		return result;
	}
}

/*
 * Logging backend for ULog. With a LogWriter set, messages go only to it. Otherwise each message
 * is formatted, printed to logcat under one tag, timestamped and buffered in memory. When the
 * buffer reaches 50 entries, or on an explicit flush, a write task for the buffer and log path is
 * queued on the task engine. Without an engine, or with an empty buffer, flushing does nothing.
 */
package com.yy.yyappupdate.log;

import android.util.Log;

import com.yy.yyappupdate.tasks.TaskEngine;
import com.yy.yyappupdate.tasks.UpdateTaskFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * ULog实现类
 * 
 */
final class ULogImpl {

	private static final String LOG_TAG = "AppUpdate";
	private static final int MAX_LOG_NUM = 50;
	private static final ULogImpl instance = new ULogImpl();
	private List<String> mLogs;
	private TaskEngine mEngine;
	private String mLogPath;
	private LogWriter mWriter;
	private SimpleDateFormat mDateFormat;

	private ULogImpl() {
		mLogs = new LinkedList<String>();
		mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
	}

	public static ULogImpl getInstance() {
		return instance;
	}

	/**
	 * 输出log基本函数
	 * 
	 * @param priority log优先级
	 * @param format 格式化字符串
	 * @param args 填充参数
	 */
	public void log(int priority, String format, Object... args) {
		if (mWriter != null) {
			mWriter.log(priority, format, args);
		} else {
			// Formatting is skipped when there are no args, so a message containing a literal % is
			// printed unchanged.
			if(args.length > 0)
				format = String.format(format, args);
			
			Log.println(priority, LOG_TAG, format);

			saveLogs(format);
			tryFlushLog();
		}
	}

	/**
	 * 写入log到文件
	 */
	public void flushLog() {
		if (mWriter == null && !mLogs.isEmpty() && mEngine != null) {
			
			synchronized (mLogs) {
				// 创建写日志任务
				Runnable task = UpdateTaskFactory.createFlushULogTask(mLogPath, mLogs);
				
				mEngine.executeTask(task);
			}
		}
	}
	
	private void saveLogs(String msg) {
		synchronized (mLogs) {
			String log = String.format("%s %s", mDateFormat.format(new Date()), msg);
			
			mLogs.add(log);
		}
	}

	private void tryFlushLog() {
		// For example, buffering the 50th line triggers a flush.
		if (mLogs.size() >= MAX_LOG_NUM)
			flushLog();
	}

	public void init(String logPath, LogWriter writer, TaskEngine engine) {
		mLogPath = logPath;
		mEngine = engine;
		mWriter = writer;
	}

	public void unInit() {
		mEngine = null;
	}
}

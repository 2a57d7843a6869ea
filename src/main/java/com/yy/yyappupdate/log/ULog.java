package com.yy.yyappupdate.log;

import android.util.Log;

import com.yy.yyappupdate.tasks.TaskEngine;

/**
 * 记录日志的类
 * 
 */
public final class ULog {

	/**
	 * 输出debug级别的日志信息
	 * 
	 * @param format 格式化字符串
	 * @param args 填充参数
	 */
	public static void d(String format, Object... args) {
		// Formatting is done here only when no LogWriter is set. A writer receives the raw format
		// string and args.
		ULogImpl.getInstance().log(Log.DEBUG, format, args);
	}

	/**
	 * 输出info级别的日志信息
	 * 
	 * @param format 格式化字符串
	 * @param args 填充参数
	 */
	public static void i(String format, Object... args) {
		ULogImpl.getInstance().log(Log.INFO, format, args);
	}

	/**
	 * 输出warn级别的日志信息
	 * 
	 * @param format 格式化字符串
	 * @param args 填充参数
	 */
	public static void w(String format, Object... args) {
		ULogImpl.getInstance().log(Log.WARN, format, args);
	}

	/**
	 * 输出error级别的日志信息
	 * 
	 * @param format 格式化字符串
	 * @param args 填充参数
	 */
	public static void e(String format, Object... args) {
		ULogImpl.getInstance().log(Log.ERROR, format, args);
	}

	/**
	 * Before init, messages still reach logcat and the buffer, but nothing is written to file
	 * because no engine is set.
	 */
	public static void init(String logPath, LogWriter writer, TaskEngine engine){
		ULogImpl.getInstance().init(logPath, writer, engine);
	}
	
	public static void unInit() {
		// This clears only the engine. The writer and log path stay set.
		ULogImpl.getInstance().unInit();
	}

	public static void flushLog() {
		ULogImpl.getInstance().flushLog();
	}

}

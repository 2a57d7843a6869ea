/*
 * Receives each SDK log line as a priority, a format and its arguments.
 */
package com.yy.yyappupdate.log;

/**
 * 自定义日志输出，设置后SDK的日志全部交给它
 */
public interface LogWriter {

	void log(int priority, String format, Object... args);
}

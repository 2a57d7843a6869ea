/*
 * Every call makes a new engine with its own worker thread.
 */
package com.yy.yyappupdate.tasks;

public final class TaskEngineFactory {

	private TaskEngineFactory() {
	}

	public static TaskEngine createTaskEngine() {
		return new TaskEngine();
	}
}

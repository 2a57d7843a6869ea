/*
 * Fixes AsyncTask's types to TaskParams in, no progress values and a Result out; subclasses write
 * only _doInBackground, to which doInBackground passes the params unchanged.
 */
package com.zalsaza.bs2.task;

import android.os.AsyncTask;

/**
 * A task that runs _doInBackground on a worker thread and hands its outcome to onPostExecute on
 * the main thread.
 */
public abstract class GenericTask extends AsyncTask<TaskParams, Void, com.zalsaza.bs2.Result> {
	protected String mTaskName;

	@Override
	protected com.zalsaza.bs2.Result doInBackground(TaskParams... params) {
		return _doInBackground(params);
	}

	protected abstract com.zalsaza.bs2.Result _doInBackground(TaskParams... params);
}

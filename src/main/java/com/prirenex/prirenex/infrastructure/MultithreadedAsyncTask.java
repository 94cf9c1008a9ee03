package com.prirenex.prirenex.infrastructure;

import android.os.AsyncTask;
import android.os.Build;

/**
 * AsyncTask that can run beside other tasks. From API 11 on, execute() runs every task of the
 * app one after another on a single thread, so a long upload would hold back all other tasks.
 */
public abstract class MultithreadedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	/**
	 * Runs the task on the shared thread pool (below API 11 execute() already does so). Like
	 * execute(), it must be called on the UI thread.
	 * 
	 * @return this task
	 */
	public AsyncTask<Params, Progress, Result> executeMultithreaded(Params... params) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		}
		return execute(params);
	}
}

package com.mellabex.library.utils;

import android.os.AsyncTask;

/**
 * Starts tasks on the thread pool, so they run side by side instead of one after another.
 */
public class AsyncTaskExecutor {

	@SafeVarargs
	public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}

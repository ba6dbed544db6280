package com.mellabex.library.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread once a delay has passed without a new request: each
 * delayedExecute() drops the pending run and starts the delay again.
 */
public class DelayedExecutioner {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mRunnable;
	private final int mDelayMs;

	public DelayedExecutioner(Runnable runnable, int delayMs) {
		mRunnable = runnable;
		mDelayMs = delayMs;
	}

	public void delayedExecute() {
		mHandler.removeCallbacks(mRunnable);
		mHandler.postDelayed(mRunnable, mDelayMs);
	}
}

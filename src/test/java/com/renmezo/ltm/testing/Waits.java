package com.renmezo.ltm.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import org.robolectric.shadows.ShadowLooper;

/** Runs the main looper until a condition holds: AsyncTasks work on real threads and post back to it. */
public final class Waits {
	private Waits() {
	}

	public static void until(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/**
	 * As until, and until the background work has settled: no AsyncTask running or waiting and
	 * nothing for the main looper to do, twice in a row 20 ms apart.
	 */
	public static void untilSettled(String what, Callable<Boolean> condition) throws Exception {
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 20000;
		long quietAt = -1;
		while (true) {
			long done = tasks.getCompletedTaskCount();
			boolean quiet = main.isIdle() && done == tasks.getTaskCount();
			main.idle();
			if (quiet && done == quietAt && condition.call()) {
				return;
			}
			quietAt = quiet ? done : -1;
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}
}

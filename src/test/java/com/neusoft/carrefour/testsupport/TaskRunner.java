package com.neusoft.carrefour.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTask;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskExecutor;

/**
 * Runs a request (a Logic) as the app does, through CarrefourAsyncTaskExecutor, and idles the main
 * looper until the task has posted its result (at most 30 s).
 */
public class TaskRunner {
	/**
	 * The same data object that was passed in is returned, and the tests read the results from it.
	 * The value handed to onPostExecute only marks that the task has finished.
	 */
	public static <T extends CarrefourAsyncTaskData> T run(T oData) {
		// A one-element array lets the anonymous task store the result from inside the class.
		final CarrefourAsyncTaskData[] done = new CarrefourAsyncTaskData[1];
		CarrefourAsyncTask oTask = new CarrefourAsyncTask() {
			@Override
			protected void onPostExecute(CarrefourAsyncTaskData result) {
				done[0] = result;
			}
		};
		new CarrefourAsyncTaskExecutor().execute(oTask, oData);
		idleUntil(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return done[0] != null;
			}
		});
		// Still null here means 30 s went by without onPostExecute.
		if (done[0] == null) {
			throw new AssertionError("request " + oData.getUrl() + " did not finish");
		}
		return oData;
	}

	/** Idles the main looper with short sleeps until the condition holds or 30 s have passed. */
	public static boolean idleUntil(java.util.concurrent.Callable<Boolean> oCondition) {
		long lEnd = System.currentTimeMillis() + 30000;
		try {
			while (System.currentTimeMillis() < lEnd) {
				// idle() runs the messages posted to the main looper, such as onPostExecute. The
				// sleep leaves background threads time to post them.
				shadowOf(Looper.getMainLooper()).idle();
				if (oCondition.call()) {
					return true;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return false;
	}
}

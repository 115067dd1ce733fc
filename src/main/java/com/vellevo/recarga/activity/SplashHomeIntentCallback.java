/*
 * Receives the home intent from start-up and delays the move to home. First it waits until at
 * least splashDelay has passed since the task's start. Then it waits, up to a 5000 ms total since
 * start, for the cache refresh promise if that is still pending. Then it starts home and ends the
 * timing.
 */
package com.vellevo.recarga.activity;

import org.jdeferred.Promise;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

class SplashHomeIntentCallback
	implements DoneCallback<android.content.Intent>
{
	final SplashStartTask task;
	final Promise refreshPromise;
	final com.obvatia.android.services.TrackingService.Timing timing;
	final FailCallback failCallback;


	SplashHomeIntentCallback(SplashStartTask task, Promise promise, com.obvatia.android.services.TrackingService.Timing timing, FailCallback failCallback)
	{
		super();
		this.task = task;
		refreshPromise = promise;
		this.timing = timing;
		this.failCallback = failCallback;
	}

	@Override
	public void onDone(android.content.Intent intent)
	{
		if (intent == null)
		{
			// A null intent counts as a failure and is passed on with a null throwable.
			failCallback.onFail(null);
			return;
		}
		long elapsed;
		try
		{
			elapsed = System.currentTimeMillis() - task.start;
			// Example: splashDelay 1000 with 300 ms elapsed gives a 700 ms sleep. An interrupted
			// sleep is ignored and the code moves on.
			if (elapsed < (long)task.activity.splashDelay)
				try
				{
					Thread.sleep((long)task.activity.splashDelay - elapsed);
				}
				catch (InterruptedException e) { }
			elapsed = System.currentTimeMillis() - task.start;
			// Elapsed time is measured again after the sleep. Example: at 1000 ms with the refresh
			// still pending, it waits up to 4000 ms more. Once 5000 ms have passed, there is no
			// wait.
			if (elapsed < 5000L && refreshPromise.isPending())
				try
				{
					refreshPromise.waitSafely(5000L - elapsed);
				}
				catch (InterruptedException e) {}
			task.activity.startHomeActivity(intent);
			timing.end();
		}
		catch (Exception e)
		{
			// Any exception while waiting or starting home goes to the same fail path as a null
			// intent.
			failCallback.onFail(e);
		}
		
	}
}

/*
 * Handles a start-up failure by passing the throwable to the activity's errorService. When that
 * handling settles, SplashErrorShownCallback sends the user home and closes the splash activity.
 */
package com.vellevo.recarga.activity;

import org.jdeferred.FailCallback;

class SplashStartFailCallback
	implements FailCallback<Throwable>
{
	final SplashStartTask task;
	final com.obvatia.android.services.TrackingService.Timing timing;


	SplashStartFailCallback(SplashStartTask task, com.obvatia.android.services.TrackingService.Timing timing)
	{
		this.task = task;
		this.timing = timing;
	}

	@Override
	public void onFail(Throwable throwable)
	{
		// always() makes the move to home happen whether the error handling resolves or rejects.
		task.activity.errorService.onError(throwable).always(new SplashErrorShownCallback(this));
	}
}

package com.vellevo.recarga.activity;

import org.jdeferred.FailCallback;

class SplashActivity$1$1
	implements FailCallback<Throwable>
{
	final SplashActivity$1 task;
	final com.obvatia.android.services.TrackingService.Timing timing;


	SplashActivity$1$1(SplashActivity$1 task, com.obvatia.android.services.TrackingService.Timing timing)
	{
		this.task = task;
		this.timing = timing;
	}

	@Override
	public void onFail(Throwable throwable)
	{
		// The home screen opens only after the error report has completed, whether it succeeded or
		// failed.
		task.activity.errorService.onError(throwable).always(new SplashActivity$1$1$1(this));
	}
}

/*
 * Runs after the start-up error has been handled, whatever the outcome. It routes the splash
 * activity to the home screen, ends the start-up timing and finishes the splash activity.
 */
package com.vellevo.recarga.activity;

import org.jdeferred.Promise;
import org.jdeferred.AlwaysCallback;

class SplashErrorShownCallback implements AlwaysCallback<Void, Throwable>
{
	final SplashStartFailCallback callback;
	
	SplashErrorShownCallback(SplashStartFailCallback callback)	{
		this.callback = callback;
	}
	
	@Override
	public void onAlways(Promise.State state, Void result, Throwable throwable)
	{
		// Runs for resolved and rejected states alike, so a failure still ends on the home screen.
		callback.task.activity.routerService.startHomeActivity(callback.task.activity);
		callback.timing.end();
		callback.task.activity.finish();
	}
}

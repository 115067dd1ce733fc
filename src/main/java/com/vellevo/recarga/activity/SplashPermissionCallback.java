/*
 * Decides what the splash does once the contacts-permission check settles. Depending on the state,
 * it rebuilds the activity, lets the home-intent promise run the done and fail callbacks, or flags
 * the activity with refreshOnResume.
 */
package com.vellevo.recarga.activity;

import org.jdeferred.Promise;
import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

class SplashPermissionCallback
	implements AlwaysCallback<com.vellevo.recarga.services.PermissionsService.PermissionState, Throwable>
{
	final SplashStartTask task;
	/**
	 * Resolves with the home intent. The done and fail callbacks are attached to it only when
	 * permission is granted.
	 */
	final Promise homePromise;
	final DoneCallback doneCallback;
	final FailCallback failCallback;


	SplashPermissionCallback(SplashStartTask task, Promise promise, DoneCallback doneCallback, FailCallback failCallback)
	{
		super();
		this.task = task;
		homePromise = promise;
		this.doneCallback = doneCallback;
		this.failCallback = failCallback;
	}

	@Override
	public void onAlways(Promise.State state, com.vellevo.recarga.services.PermissionsService.PermissionState permissionState, Throwable throwable)
	{
		// A missing or rejected permission rebuilds the activity, so permissions are asked for
		// again.
		if (permissionState == null || permissionState == com.vellevo.recarga.services.PermissionsService.PermissionState.REJECTED)
			task.activity.recreate();
		else
		if (permissionState == com.vellevo.recarga.services.PermissionsService.PermissionState.GRANTED)
			homePromise.then(doneCallback, failCallback);
		else
			task.activity.refreshOnResume = true;
		
		
	}
}

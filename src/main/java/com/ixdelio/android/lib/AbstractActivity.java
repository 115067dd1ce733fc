/*
 * Reports every start and stop of the activity to the tracking service, under the name each
 * subclass returns from getActivityName.
 */
package com.ixdelio.android.lib;

public abstract class AbstractActivity extends AbstractBaseActivity {

	@Override
	protected void onStart() {
		super.onStart();
		trackingService.activityStart(this, getActivityName());
	}

	@Override
	protected void onStop() {
		super.onStop();
		trackingService.activityStop(this, getActivityName());
	}

	/**
	 * It is a unique name
	 * @return Activity name
	 */
	protected abstract String getActivityName();

}

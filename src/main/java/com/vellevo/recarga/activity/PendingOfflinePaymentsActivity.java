/*
 * Hosts the pending offline payments list with an up arrow, and routes both back and up through
 * onBackPressed.
 */
package com.vellevo.recarga.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

public class PendingOfflinePaymentsActivity extends AbstractFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ActionBar appCompatActionBar = getSupportActionBar();
		if(appCompatActionBar != null) {
			appCompatActionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected Fragment getMainFragment() {
		return new PendingOfflinePaymentsFragment();
	}

    @TargetApi(Build.VERSION_CODES.FROYO)
    @Override
    protected void home() {
        onBackPressed();
    }

	@Override
	public void onBackPressed() {
		// When opened from a notification, back starts the home activity instead of the default
		// back behaviour.
		if(getIntent() != null && getIntent().getBooleanExtra("NotificationService.fromNotification", false)) {
			routerService.startHomeActivity(this);
		} else {
			super.onBackPressed();
		}

	}
}

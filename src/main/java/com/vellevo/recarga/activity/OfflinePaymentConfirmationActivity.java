/*
 * Hosts OfflinePaymentConfirmationFragment with an up arrow in the action bar. Both up and back
 * log a tracking event and start the home activity through the router, rather than returning to
 * the previous screen.
 */
package com.vellevo.recarga.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

public class OfflinePaymentConfirmationActivity extends AbstractFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getSupportActionBar();
        // The support action bar can be absent, so the up arrow is set only when there is one.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected Fragment getMainFragment() {
        return new OfflinePaymentConfirmationFragment();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.FROYO)
    protected void home() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        trackingService.event("Nav", "OfflinePaymentConfirmation", "BackPressed");
        // Default back handling is never called; back is replaced by starting the home activity.
        routerService.startHomeActivity(this);
    }

}

/*
 * Hosts PricesFragment with the Up button shown, and changes what back does when the screen was
 * opened with the DirectSignUp extra.
 */
package com.vellevo.recarga.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

public class PricesActivity extends AbstractFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected Fragment getMainFragment() {
        return new PricesFragment();
    }

    @Override
    public void onBackPressed() {
        // With DirectSignUp true the home activity is started instead of going back; a missing
        // extra counts as false and gives the normal back behaviour.
        boolean directSignup = getIntent().getBooleanExtra(
                "DirectSignUp", false);
        if(directSignup) {
            routerService.startHomeActivity(this);
        } else {
            super.onBackPressed();
        }
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    @Override
    protected void home() {
        // Routing Up through onBackPressed makes it follow the same DirectSignUp rule.
        onBackPressed();
    }
}

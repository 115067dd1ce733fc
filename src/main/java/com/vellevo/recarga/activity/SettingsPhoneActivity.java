/*
 * Hosts either the phone display fragment or the phone verification fragment, chosen by a boolean
 * intent extra. Both the up button and the back key are routed through the current fragment's
 * canGoBack.
 */
package com.vellevo.recarga.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

import com.obvatia.android.activities.AbstractFragment;

public class SettingsPhoneActivity extends AbstractFragmentActivity {

    public static final String EXTRA = "SettingsPhoneActivityExtra";

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected Fragment getMainFragment() {
        // The extra defaults to false when it is absent. True selects SettingsPhoneFragment and
        // false selects SettingsVerifyPhoneFragment.
        boolean showVerify = getIntent().getBooleanExtra(EXTRA, false);
        return showVerify ? new SettingsPhoneFragment() : new SettingsVerifyPhoneFragment();
    }


    @Override
    protected void home() {
        goBack();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    private void goBack() {
        AbstractFragment currentFragment = (AbstractFragment) getCurrentFragment();

        // When there is no current fragment, or the fragment refuses, nothing happens and the
        // activity stays open. The cast requires the current fragment to be an AbstractFragment.
        if (currentFragment != null && currentFragment.canGoBack()) super.onBackPressed();
    }
}

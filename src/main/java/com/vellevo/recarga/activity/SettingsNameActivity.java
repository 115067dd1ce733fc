/*
 * Hosts SettingsNameFragment with an up arrow. It sends both the up button and the back key
 * through one check, so the screen closes only when the current fragment allows it.
 */
package com.vellevo.recarga.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

import com.obvatia.android.activities.AbstractFragment;

public class SettingsNameActivity extends AbstractFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected Fragment getMainFragment() {
        return new SettingsNameFragment();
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
        AbstractFragment fragment = (AbstractFragment) getCurrentFragment();
        // When there is no current fragment or it returns false from canGoBack, the press is
        // ignored and the activity stays open.
        if (fragment != null && fragment.canGoBack()) {
            super.onBackPressed();
        }
    }
}

/*
 * Shows a ReferralsFragment with an up arrow in the action bar; pressing up runs onBackPressed, so
 * it acts like the back button.
 */
package com.vellevo.recarga.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

public class ReferralsActivity extends AbstractFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the activity has no action bar.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void home() {
        onBackPressed();
    }

    @Override
    protected Fragment getMainFragment() {
        return new ReferralsFragment();
    }
}

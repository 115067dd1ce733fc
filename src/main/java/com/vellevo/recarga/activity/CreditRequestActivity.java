/*
 * Hosts the credit request flow: it mounts CreditRequestConnectFragment as the main fragment and
 * shows an Up arrow that acts like Back.
 */
package com.vellevo.recarga.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class CreditRequestActivity extends AbstractFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so the null check is
        // needed.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected Fragment getMainFragment() {
        return new CreditRequestConnectFragment();
    }

    @Override
    protected void home() {
        // action bar item tap
        onBackPressed();
    }
}

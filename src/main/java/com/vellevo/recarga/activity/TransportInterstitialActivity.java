/*
 * Hosts TransportInterstitialFragment as its main fragment, with an up button that acts like the
 * back button.
 */
package com.vellevo.recarga.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

public class TransportInterstitialActivity extends AbstractFragmentActivity {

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
        return new TransportInterstitialFragment();
    }

    @Override
    protected void home() {
        onBackPressed();
    }
}

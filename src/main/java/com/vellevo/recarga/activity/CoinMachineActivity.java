/*
 * Activity that hosts CoinMachineFragment as its main fragment and shows the action bar's up
 * arrow.
 */
package com.vellevo.recarga.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

public class CoinMachineActivity extends AbstractFragmentActivity {

    /**
     * A public key string, declared here so other classes can refer to it.
     */
    public static final String TARGET = "coinMachineTarget";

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
        return new CoinMachineFragment();
    }

    @Override
    protected void home() {
        // Up behaves like back, returning to the previous screen.
        onBackPressed();
    }
}

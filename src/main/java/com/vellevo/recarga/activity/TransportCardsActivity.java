/*
 * Turns on the action bar's up arrow when a bar exists. It hands out a new TransportCardsFragment
 * whenever the main fragment is asked for.
 */
package com.vellevo.recarga.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

/**
 * Hosts TransportCardsFragment, the list of the user's transport cards; up behaves like back.
 */
public class TransportCardsActivity extends AbstractFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * A fresh fragment on each call; the activity keeps no reference to it.
     */
    @Override
    protected Fragment getMainFragment() {
        return new TransportCardsFragment();
    }

    @Override
    protected void home() {
        onBackPressed();
    }
}

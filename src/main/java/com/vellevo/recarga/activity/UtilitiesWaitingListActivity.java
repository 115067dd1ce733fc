/*
 * Hosts UtilitiesWaitingListFragment as its main fragment, shows the up arrow when an action bar
 * exists, and treats the home action as a back press.
 */
package com.vellevo.recarga.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class UtilitiesWaitingListActivity extends AbstractFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected Fragment getMainFragment() {
        return new UtilitiesWaitingListFragment();
    }

    @Override
    protected void home() {
        onBackPressed();
    }
}

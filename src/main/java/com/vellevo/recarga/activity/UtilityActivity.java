/*
 * Hosts UtilityFragment as its main screen, shows the action bar's up arrow when an action bar
 * exists, and makes up behave exactly like back.
 */
package com.vellevo.recarga.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

public class UtilityActivity extends AbstractFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected Fragment getMainFragment() {
        return new UtilityFragment();
    }

    @Override
    protected void home() {
        onBackPressed();
    }
}

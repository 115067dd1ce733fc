/*
 * Hosts SettingsFragment as the main fragment given to the base host activity, with an Up arrow in
 * the action bar.
 */
package com.vellevo.recarga.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

/**
 * Hosts SettingsFragment, the my-account screen (URL /my_account).
 */
public class SettingsActivity extends AbstractFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        // The action bar may be missing, so the Up arrow is enabled only when it exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected Fragment getMainFragment() {
        return new SettingsFragment();
    }

    /**
     * Up behaves like the back button.
     */
    @Override
    protected void home() {
        onBackPressed();
    }
}

/*
 * Shows the notification settings as its only screen, with an action bar Up arrow that behaves
 * like back.
 */
package com.vellevo.recarga.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

/**
 * Hosts NotificationsSettingsFragment (URL /user/notifications/settings).
 */
public class NotificationsSettingsActivity extends AbstractFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so the Up arrow is
        // enabled only if one exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected Fragment getMainFragment() {
        return new NotificationsSettingsFragment();
    }

    /**
     * Up behaves like the back button.
     */
    @Override
    protected void home() {
        onBackPressed();
    }
}

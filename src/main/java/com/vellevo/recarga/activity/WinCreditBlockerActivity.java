/*
 * Hosts WinCreditBlockerFragment as the screen's main fragment with the action bar hidden, and
 * makes the home action behave like back.
 */
package com.vellevo.recarga.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

public class WinCreditBlockerActivity extends AbstractFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getSupportActionBar();

        // The action bar may be absent, so it is hidden only when one exists.
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    protected Fragment getMainFragment() {
        return new WinCreditBlockerFragment();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.FROYO)
    protected void home() {
        onBackPressed();
    }
}

/*
 * Activity that hosts AlternativePaymentsFragment as its main fragment and shows the action bar's
 * up arrow.
 */
package com.vellevo.recarga.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

public class AlternativePaymentsActivity extends AbstractFragmentActivity {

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
        return new AlternativePaymentsFragment();
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    @Override
    protected void home() {
        onBackPressed();
    }
}

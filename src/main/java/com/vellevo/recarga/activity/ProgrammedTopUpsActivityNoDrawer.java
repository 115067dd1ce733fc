/*
 * Hosts ProgrammedTopUpsFragment without a drawer. onCreate turns on the action bar's up arrow
 * when there is an action bar, and home acts like the back button.
 */
package com.vellevo.recarga.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

public class ProgrammedTopUpsActivityNoDrawer extends AbstractFragmentActivity {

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
        return new ProgrammedTopUpsFragment();
    }

    /**
     * Going up returns to whichever screen opened this one.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.FROYO)
    protected void home() {
        onBackPressed();
    }

}

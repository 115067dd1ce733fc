/*
 * Shows the same version-selected win-credit fragment without a drawer, with the up arrow enabled
 * and mapped to back.
 */
package com.vellevo.recarga.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

public class WinCreditDetailActivityNoDrawer extends AbstractFragmentActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // The action bar may be absent, so the up arrow is enabled only when one exists.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

    }

    @Override
    protected Fragment getMainFragment() {

        // Unlike the drawer version, any start page extra is not passed to the fragment.
        final String rafVersion = getIntent().getStringExtra("com.vellevo.recarga.RafVersion");

        return routerService.getWinCreditFragment(rafVersion, false);
    }


    @Override
    @TargetApi(Build.VERSION_CODES.FROYO)
    protected void home() {

        //the back button of the action bar should perform the same action as the back of the phone
        onBackPressed();


    }
}

/*
 * Hosts MyWalletFragment without a navigation drawer and shows an Up arrow; pressing Up behaves
 * like Back.
 */
package com.vellevo.recarga.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import android.support.v7.app.ActionBar;

public class MyWalletActivityNoDrawer extends AbstractFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        // The action bar can be absent, so the Up arrow is enabled only when one exists.
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected Fragment getMainFragment() {
        return new MyWalletFragment();
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    @Override
    protected void home() {
        onBackPressed();
    }

}

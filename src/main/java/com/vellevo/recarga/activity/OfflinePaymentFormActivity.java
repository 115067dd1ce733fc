/*
 * Hosts OfflinePaymentFormFragment and shows the action bar Up arrow when an action bar exists;
 * home() handles Up by calling onBackPressed, so Up and Back behave the same.
 */
package com.vellevo.recarga.activity;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

public class OfflinePaymentFormActivity extends AbstractFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected Fragment getMainFragment() {
        return new OfflinePaymentFormFragment();
    }

    @Override
    @TargetApi(8)
    protected void home() {
        onBackPressed();
    }
}

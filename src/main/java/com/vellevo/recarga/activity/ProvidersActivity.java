/*
 * Hosts ProvidersFragment with an up arrow in the action bar. Both the up arrow and back go
 * through onBackPressed, which opens home instead of the previous screen when the launching intent
 * carries DirectSignUp set to true.
 */
package com.vellevo.recarga.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public class ProvidersActivity extends AbstractFragmentActivity {

    @Override
    protected Fragment getMainFragment() {
        return new ProvidersFragment();
    }

    @Override
    @TargetApi(8)
    protected void home() {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = getIntent();
        // A missing extra defaults to false, which gives normal back navigation.
        if (intent.getBooleanExtra("DirectSignUp", false))
            routerService.startHomeActivity(this);
        else super.onBackPressed();
    }
}

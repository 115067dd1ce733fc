package com.vellevo.recarga.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

/**
 * Hosts PhoneFragment for entering a new number. The launching extras (the caller's fragment
 * arguments and the NEW_PHONE JSON) become the fragment arguments.
 */
public class NewPhoneActivity extends AbstractFragmentActivity {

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
        PhoneFragment fragment = new PhoneFragment();

        Bundle args = getFragmentArguments(fragment);
        if (getIntent().getExtras() != null) {
            args.putAll(getIntent().getExtras());
        }
        // ACTION_INSERT switches NEW_USER_MODE off, as in PhoneActivity.
        if (Intent.ACTION_INSERT.equals(getIntent().getAction())) {
            args.putBoolean(PhoneFragment.NEW_USER_MODE, false);
        }
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected void home() {
        onBackPressed();
    }
}

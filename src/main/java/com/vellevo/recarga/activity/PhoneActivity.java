/*
 * Hosts a PhoneFragment with the Up button shown, and builds the fragment's arguments from the
 * launching intent. An ACTION_INSERT action sets NEW_USER_MODE to false, and a NEW_PHONE string
 * extra is copied through. home() calls onBackPressed.
 */
package com.vellevo.recarga.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

public class PhoneActivity extends AbstractFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
    
	@Override
	protected Fragment getMainFragment() {
		PhoneFragment fragment = new PhoneFragment();

		// For any other action NEW_USER_MODE is not set here, so the fragment keeps its own
		// default.
		if (Intent.ACTION_INSERT.equals(getIntent().getAction())) {
			Bundle args = getFragmentArguments(fragment);
			args.putBoolean(PhoneFragment.NEW_USER_MODE, false);
			fragment.setArguments(args);
		}

        // Pass a phone number sent in the extras on to the fragment
        if(getIntent().getExtras() != null) {
            // Only a non-null phone is forwarded; each step takes the argument bundle from
            // getFragmentArguments and sets it back on the fragment.
            String phoneNumber = getIntent().getExtras().getString(PhoneFragment.NEW_PHONE);
            if(phoneNumber != null) {
                Bundle args = getFragmentArguments(fragment);
                args.putString(PhoneFragment.NEW_PHONE, phoneNumber);

                fragment.setArguments(args);
            }
        }

		return fragment;
	}

    @TargetApi(Build.VERSION_CODES.FROYO)
    @Override
    protected void home() {
        onBackPressed();
    }
}

/*
 * Hosts PINStateFragment with an up arrow in the action bar, and home() treats the up press
 * exactly like the back button.
 */
package com.vellevo.recarga.activity;

import android.annotation.TargetApi;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

public class PINStateActivity extends AbstractFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ActionBar appCompatActionBar = getSupportActionBar();
		if (appCompatActionBar != null) {
			appCompatActionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected Fragment getMainFragment() {
		return new PINStateFragment();
	}

	@TargetApi(VERSION_CODES.FROYO)
	@Override
	protected void home() {
		onBackPressed();
	}
}

/*
 * Hosts UtilitiesInterstitialFragment as its main fragment and shows an up arrow whenever an
 * action bar exists.
 */
package com.vellevo.recarga.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

public class UtilitiesInterstitialActivity extends AbstractFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected Fragment getMainFragment() {
		Fragment fragment = new UtilitiesInterstitialFragment();
		return fragment;
	}

	@Override
	protected void home() {
		// The up arrow acts like the back button.
		onBackPressed();
	}

}

package com.vellevo.recarga.activity;

import android.annotation.TargetApi;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.a.a_2;

/**
 * Hosts PINStateFragment, which shows whether the PIN is active, blocked or off.
 */
public class PINStateActivity extends AbstractFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final a_2 appCompatActionBar = getSupportActionBar();
		if (appCompatActionBar != null) {
			appCompatActionBar.a(true);
		}
	}

	@Override
	protected Fragment getMainFragment() {
		return new PINStateFragment();
	}

	/**
	 * Up navigation behaves exactly like back.
	 */
	@TargetApi(VERSION_CODES.FROYO)
	@Override
	protected void home() {
		onBackPressed();
	}
}

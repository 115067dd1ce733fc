/*
 * Hands a four-digit PIN to code that asks for it through a promise. The static getPIN() creates a
 * new pending deferred and clears the fragment's inputs, and PINFragment later calls resolvePIN()
 * with the digits. A back press rejects the promise with UserCanceledException, and a reset token
 * in the intent rejects it with FlowInterruptedException on resume. The deferred and the fragment
 * are static, so static callers share them with whichever activity instance is running.
 */
package com.vellevo.recarga.activity;

import android.annotation.TargetApi;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

import com.obvatia.android.services.FlowInterruptedException;
import com.obvatia.android.services.UserCanceledException;
import com.vellevo.recarga.R;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class PINActivity extends AbstractFragmentActivity {

	/**
	 * Replaced on every getPIN() call and set to null after a back press, so resolvePIN()
	 * afterwards finds no caller waiting.
	 */
	private static DeferredObject<String, Throwable, Void> deferred;
	/**
	 * Set both when the fragment is created and when it attaches, so static getPIN() and
	 * showError() can reach the live fragment.
	 */
	private static PINFragment pinFragment;

	private String resetToken = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ActionBar appCompatActionBar = getSupportActionBar();
		if (appCompatActionBar != null) {
			appCompatActionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (getIntent() != null) {
			resetToken = getIntent().getStringExtra(PINFragment.TOKEN);
		}
		// A reset token means the PIN is being set anew, so a caller still waiting for a PIN is
		// rejected instead of left pending.
		if(resetToken != null) {
			rejectDeferred(new FlowInterruptedException());
		}
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		if (fragment instanceof PINFragment) {
			pinFragment = (PINFragment) fragment;
		}
	}

	@Override
	protected void onDestroy() {
		// Cleared only when the fragment belongs to this instance, so a newer activity's fragment
		// stays reachable.
		if (pinFragment != null && pinFragment.getActivity() == this) {
			pinFragment = null;
		}
		super.onDestroy();
	}

	@Override
	protected Fragment getMainFragment() {
		pinFragment = new PINFragment();
		return pinFragment;
	}

	@TargetApi(VERSION_CODES.FROYO)
	@Override
	protected void home() {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		rejectDeferred(new UserCanceledException());
		deferred = null;
	}

	public static Promise<String, Throwable, Void> getPIN() {
		deferred = new DeferredObject<String, Throwable, Void>();
		if(pinFragment != null) {
			pinFragment.resetInputs();
		}
		return deferred;
	}

	public static void showError(Throwable t) {
		if(pinFragment != null) {
			pinFragment.showError(t);
		}
	}

	public void resolvePIN(String pin) {
		// When no caller is waiting, a generic error is shown, except in reset or dual-entry mode,
		// where the fragment saves the PIN itself.
		if (deferred != null && deferred.isPending()) {
			deferred.resolve(pin);
		} else if(resetToken == null && getIntent() != null && !getIntent().getBooleanExtra(PINFragment.DUAL_ENTRY, false)){
			errorService.onError(R.string.error_generic);
		}
	}

	private void rejectDeferred(Throwable t) {
		// The pending check leaves a promise that is already resolved or rejected as it was.
		if (deferred != null && deferred.isPending()) {
			deferred.reject(t);
		}
	}


}

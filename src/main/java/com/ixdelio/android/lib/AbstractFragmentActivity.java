package com.ixdelio.android.lib;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import com.ixdelio.android.lib.services.RouterService;

/**
 * Activity that hosts a single main fragment in R.id.content_frame, placed during onCreate.
 */
public abstract class AbstractFragmentActivity extends AbstractBaseActivity {

	@javax.inject.Inject
	protected RouterService routerService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The content view must be set before the fragment transaction, because the transaction
		// targets R.id.content_frame inside it.
		setContentView(getContentViewId());

		onBeforeLoadMainFragment();

		// A restored main fragment is kept; it applies its own title again when it resumes.
		if (savedInstanceState == null) {
			goToMainFragment();
		}
	}

	/**
	 * Get resource view id
	 *
	 * @return resource id
	 */
	protected int getContentViewId() {
		return R.layout.layout_no_drawer;
	}

	protected void onBeforeLoadMainFragment() {
	}

	/**
	 * While a view holds focus, any touch reaching the activity hides the keyboard and is
	 * consumed. Failures are reported, not thrown.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			if (getCurrentFocus() != null) {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				return true;
			}
		} catch (Exception e) {
			trackingService.error("TouchEvent", e);
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Router state is checked on every resume, not only on first creation.
		routerService.checkState(this);
	}

	protected void goToMainFragment() {
		Fragment fragment = getMainFragment();

		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();

		// Get action bar text only for Action bar Fragments
		if (fragment instanceof AbstractMainFragment) {
			// Only fragments of this type supply a title. A null title leaves the action bar
			// unchanged.
			CharSequence resId = ((AbstractMainFragment) fragment).getActionBarTitle(this);
			if (resId != null) {
				android.support.v7.app.ActionBar actionBar = getSupportActionBar();
				if (actionBar != null)
					actionBar.setTitle(resId);
			}
		}
	}

	/**
	 * Every activity should have a main fragment
	 *
	 * @return Main activity fragment
	 */
	protected abstract Fragment getMainFragment();
}

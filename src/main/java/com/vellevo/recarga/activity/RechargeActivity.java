/*
 * Picks the screen's main fragment from the intent: with RECHARGE_TABS true it uses the tabs
 * fragment and forwards a start page if the extras hold one; otherwise it uses a single tab with
 * the address book, action bar menu and tabs switched off. Home goes back through the stack when
 * KEEP_BACKSTACK is true, and otherwise starts the home screen.
 */
package com.vellevo.recarga.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

/**
 * Displays either a {@link RechargeTabsFragment} or a {@link RechargeFragmentTab},
 * depending on the {@link #RECHARGE_TABS} intent extra.
 */
public class RechargeActivity extends AbstractFragmentActivity {
    public static final String RECHARGE_TABS = "com.vellevo.recarga.RechargeTabs";
    public static final String KEEP_BACKSTACK = "com.vellevo.recarga.KeepBackStack";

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
        Fragment fragment;
        // A null intent and a missing extra both fall to the single-tab branch.
        boolean useTabs = getIntent() != null && getIntent().getBooleanExtra(RECHARGE_TABS, false);
        if (useTabs) {
            fragment = new RechargeTabsFragment();

            Bundle args = getIntent().getExtras();
            if (args != null && args.containsKey(RechargeTabsFragment.START_PAGE)) {
                // START_PAGE is copied into the fragment's argument bundle only when the intent's
                // extras contain it.
                Bundle fragmentArguments = getFragmentArguments(fragment);
                fragmentArguments.putInt(RechargeTabsFragment.START_PAGE, args.getInt(RechargeTabsFragment.START_PAGE));
                fragment.setArguments(fragmentArguments);
            }

        } else {
            fragment = new RechargeFragmentTab();

            Bundle fragmentArguments = getFragmentArguments(fragment);
            fragmentArguments.putBoolean(PhoneFragment.SHOW_ADDRESS_BOOK, false);
            fragmentArguments.putBoolean(PhoneFragment.ACTION_BAR_MENU, false);
            fragmentArguments.putBoolean(PhoneFragment.USE_TABS, false);

            // Only an ACTION_INSERT intent sets NEW_USER_MODE, and then to false; any other action
            // leaves the key unset.
            if (getIntent() != null && Intent.ACTION_INSERT.equals(getIntent().getAction())) {
                fragmentArguments.putBoolean(PhoneFragment.NEW_USER_MODE, false);
            }

            fragment.setArguments(fragmentArguments);
        }

        return fragment;
    }

    @TargetApi(8)
    @Override
    protected void home() {
        if (getIntent() != null && getIntent().getBooleanExtra(KEEP_BACKSTACK, false)) {
            // With KEEP_BACKSTACK, up acts like back and returns to the previous screen instead of
            // starting home.
            onBackPressed();
        }else{
            routerService.startHomeActivity(this);
        }
    }

}

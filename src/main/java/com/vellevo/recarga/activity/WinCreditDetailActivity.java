/*
 * Drawer activity whose main fragment is the win-credit fragment for the version named in the
 * intent, with the start page extra passed on when present. The drawer highlights the refer-friend
 * item.
 */
package com.vellevo.recarga.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.vellevo.recarga.R;

public class WinCreditDetailActivity extends AbstractDrawerActivity {

    @Override
    protected Fragment getMainFragment() {

        final String rafVersion = getIntent().getStringExtra("com.vellevo.recarga.RafVersion");
        // The router picks the fragment for the version string, which may be null when the extra
        // is absent.
        Fragment fragment = routerService.getWinCreditFragment(rafVersion, false);

        // The start page is copied into the fragment's existing arguments, or a new Bundle when
        // there are none, so earlier arguments are kept.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("WinCreditTabsFragment.ExtraStartPage")) {
            Bundle fragmentArgs = fragment.getArguments() != null ? fragment.getArguments() : new Bundle();
            fragmentArgs.putInt("WinCreditTabsFragment.ExtraStartPage", getIntent().getExtras().getInt("WinCreditTabsFragment.ExtraStartPage"));
            fragment.setArguments(fragmentArgs);
        }

        return fragment;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.FROYO)
    protected void home() {
        onBackPressed();
    }

    @Override
    protected int getDrawerMenuItemId() {
        // Drawer item marked as current for this screen.
        return R.id.action_referfriend;
    }

}

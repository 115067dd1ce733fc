/*
 * A drawer activity whose main content is SubscriptionsFragment, tied to the
 * action_mysubscriptions menu item.
 */
package com.vellevo.recarga.activity;

import android.support.v4.app.Fragment;

import com.vellevo.recarga.R;

public class SubscriptionsActivity extends AbstractDrawerActivity {
    @Override
    protected Fragment getMainFragment() {
        return new SubscriptionsFragment();
    }

    @Override
    protected int getDrawerMenuItemId() {
        return R.id.action_mysubscriptions;
    }
}

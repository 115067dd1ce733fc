package com.ixdelio.android.lib;

import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

import com.ixdelio.android.lib.services.ActionBarDrawerActivity;

/**
 * Deal list of a search or a channel, opened from the shopping home. The fragment reads the query
 * from this activity's intent. The screen has no drawer, so the drawer indicator is ignored.
 */
public class DealListActivity extends AbstractFragmentActivity implements ActionBarDrawerActivity {

    private ActionBarDrawerActivity.Callback upButtonCallback;

    @Override
    protected void onBeforeLoadMainFragment() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected Fragment getMainFragment() {
        return new DealListFragment();
    }

    @Override
    public void setDrawerIndicatorEnabled(boolean enabled) {
    }

    @Override
    public void setUpButtonCallback(ActionBarDrawerActivity.Callback callback) {
        this.upButtonCallback = callback;
    }

    /**
     * A callback set by the fragment takes the Up button over.
     */
    @Override
    protected void home() {
        if (upButtonCallback != null) {
            upButtonCallback.call();
        } else {
            super.home();
        }
    }
}

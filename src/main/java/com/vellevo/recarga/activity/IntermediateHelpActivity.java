/*
 * Shows IntermediateHelpFragment inside the drawer layout, reporting the help menu entry as its
 * drawer item.
 */
package com.vellevo.recarga.activity;

import android.support.v4.app.Fragment;

import com.vellevo.recarga.R;

public class IntermediateHelpActivity extends AbstractDrawerActivity {

    @Override
    protected Fragment getMainFragment() {
        return new IntermediateHelpFragment();
    }

    @Override
    protected int getDrawerMenuItemId() {
        return R.id.action_help;
    }
}

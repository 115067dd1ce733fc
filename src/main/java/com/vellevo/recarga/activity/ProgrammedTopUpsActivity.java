/*
 * Drawer screen that hosts ProgrammedTopUpsFragment and reports the programmed top-ups item as its
 * drawer menu item.
 */
package com.vellevo.recarga.activity;

import android.support.v4.app.Fragment;

import com.vellevo.recarga.R;

public class ProgrammedTopUpsActivity extends AbstractDrawerActivity {

    @Override
    protected Fragment getMainFragment() {
        return new ProgrammedTopUpsFragment();
    }

    @Override
    protected int getDrawerMenuItemId() {
        return R.id.action_prog_topups;
    }

}

/*
 * Drawer-based host for the wallet: it shows a new MyWalletFragment and marks action_mywallet as
 * the current drawer item.
 */
package com.vellevo.recarga.activity;

import android.support.v4.app.Fragment;

import com.vellevo.recarga.R;

public class MyWalletActivity extends AbstractDrawerActivity {

    @Override
    protected Fragment getMainFragment() {
        return new MyWalletFragment();
    }

    @Override
    protected int getDrawerMenuItemId() {
        return R.id.action_mywallet;
    }

}

/*
 * Drawer activity hosting OfflineFragment, whose up button behaves like back.
 */
package com.vellevo.recarga.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.app.Fragment;

public class OfflineActivity extends AbstractDrawerActivity {

    @Override
    protected Fragment getMainFragment() {
        return new OfflineFragment();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.FROYO)
    protected void home() {
        onBackPressed();
    }

}

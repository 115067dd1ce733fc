package com.vellevo.recarga.activity;

import android.support.v4.app.Fragment;

/**
 * Hosts DirectLoginFragment, the sign-up with the device email and a phone number.
 */
public class DirectLoginActivity extends AbstractNoActionbarFragmentActivity {

    @Override
    protected Fragment getMainFragment() {
        return new DirectLoginFragment();
    }
}

package com.vellevo.recarga.activity;

import android.support.v4.app.Fragment;

public class IntlProvidersActivity extends ProvidersActivity {

    /**
     * The key is prefixed with the class name, e.g.
     * "com.vellevo.recarga.activity.IntlProvidersActivity.SOURCE_COUNTRY_CODE".
     */
    public static final String EXTRA_SOURCE_COUNTRY_CODE = IntlProvidersActivity.class.getName() + ".SOURCE_COUNTRY_CODE";

    @Override
    protected Fragment getMainFragment() {
        return new IntlProvidersFragment();
    }
}

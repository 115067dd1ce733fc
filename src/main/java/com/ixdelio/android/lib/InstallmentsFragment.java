/*
 * Supplies ApplicationModule as the injection module for the inherited installments fragment.
 */
package com.ixdelio.android.lib;

import com.vellevo.payments.android.activity.AbstractInstallmentsFragment;

public class InstallmentsFragment extends AbstractInstallmentsFragment {

    @Override
    public Class<?> getInjectModule() {
        return ApplicationModule.class;
    }
}

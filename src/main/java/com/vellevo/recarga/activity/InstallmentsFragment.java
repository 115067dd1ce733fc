/*
 * Reuses the payments library's installments screen, pointing its dependency injection at this
 * app's ApplicationModule.
 */
package com.vellevo.recarga.activity;

import com.vellevo.payments.android.activity.AbstractInstallmentsFragment;
import com.vellevo.recarga.ApplicationModule;

public class InstallmentsFragment extends AbstractInstallmentsFragment {

    @Override
    protected Class<?> getInjectModule() {
        return ApplicationModule.class;
    }
}

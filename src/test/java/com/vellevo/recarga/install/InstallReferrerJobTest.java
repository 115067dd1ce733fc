/*
 * Checks that the store's install referrer broadcast is routed to InstallIntentService and that,
 * once it is handled, the URL-decoded uri parameter is kept as the install URI in preferences.
 */
package com.vellevo.recarga.install;

import android.content.Intent;

import com.vellevo.recarga.AppHost;
import com.vellevo.recarga.RecargaApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * The store's install referrer keeps the link the app was installed from.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerJobTest {
    @Test
    public void theReferrerKeepsTheInstallLink() throws Exception {
        // The backend and install are set up, but no user is started.
        AppHost.backend();
        AppHost.install();
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(AppHost.context().getPackageName())
                .putExtra("referrer", "utm_source=partner&uri=recarga%3A%2F%2Fhome%3Fcoupon%3DBEMVINDO");

        // broadcast returns an intent whose component must be the install service.
        assertEquals(InstallIntentService.class.getName(), AppHost.broadcast(referrer).getComponent().getClassName());
        AppHost.settle();

        // recarga%3A%2F%2Fhome%3Fcoupon%3DBEMVINDO decodes to this; the stored value is that uri
        // alone, without utm_source.
        assertEquals("recarga://home?coupon=BEMVINDO", ((RecargaApplication) AppHost.context()).getPreferencesService().getInstallUri());
    }
}

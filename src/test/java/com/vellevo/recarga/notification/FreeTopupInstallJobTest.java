package com.vellevo.recarga.notification;

import android.content.Intent;
import android.net.Uri;

import com.obvatia.android.services.AbstractService;
import com.vellevo.recarga.AppHost;
import com.vellevo.recarga.RecargaApplication;
import com.vellevo.recarga.entities.AppOffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * An app offered for the free top-up, once installed, is reported to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class FreeTopupInstallJobTest {
    @Test
    @SuppressWarnings("unchecked")
    public void theInstallOfATrackedOfferIsReported() throws Exception {
        AppHost.startAsNewUser(shown -> { });
        AppOffer offer = ((List<AppOffer>) AppHost.outcome(AppHost.userService().getAppOffers(AbstractService.Strategy.REMOTE))).get(0);
        assertFalse(offer.getInstalled());
        // What the free top-up screen stores when the user goes to download the offer.
        ((RecargaApplication) AppHost.context()).getPreferencesService().setAppInstallTracking(offer, 0L, true);
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + offer.getPackageName())).putExtra(Intent.EXTRA_UID, 10123);

        assertEquals(PackageInstallIntentService.class.getName(), AppHost.broadcast(added).getComponent().getClassName());
        AppHost.settle();

        // REMOTE would answer from the app's cache of the list above; REFRESH asks the server.
        for (AppOffer reported : (List<AppOffer>) AppHost.outcome(AppHost.userService().getAppOffers(AbstractService.Strategy.REFRESH))) {
            assertEquals(reported.getOfferId(), reported.getOfferId().equals(offer.getOfferId()), reported.getInstalled());
        }
    }
}

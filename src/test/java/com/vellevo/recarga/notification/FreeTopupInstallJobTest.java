package com.vellevo.recarga.notification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.vellevo.recarga.AppHost;
import com.vellevo.recarga.activity.InstallRecommendedAppsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An app offered for the free top-up, tapped in the list and then installed, is reported to the
 * server, and the ongoing notice shows the progress.
 */
@RunWith(RobolectricTestRunner.class)
public class FreeTopupInstallJobTest {
    @Test
    public void anOfferTappedAndInstalledIsReported() throws Exception {
        // The SIM's line is verified at the start, so the list opens without asking for the phone.
        shadowOf((TelephonyManager) AppHost.context().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+55 11 91234 0003");
        AppHost.startAsNewUser(shown -> { });
        int tracked = AppHost.backend().requests("PUT /api/users/me/app-offers/offer-1/tracking");
        Activity apps = AppHost.openLink(new Intent(Intent.ACTION_VIEW, Uri.parse("recarga://app/install_apps")));
        assertEquals(AppHost.visibleTexts(apps).toString(), InstallRecommendedAppsActivity.class, apps.getClass());

        assertTrue(AppHost.visibleTexts(apps).toString(), AppHost.choose(apps, "Example Game"));
        Intent store = shadowOf(apps).getNextStartedActivity();
        assertEquals(String.valueOf(store), "market://details?id=com.example.game", String.valueOf(store.getData()));
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        shadowOf(apps.getPackageManager()).installPackage(game);
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")).putExtra(Intent.EXTRA_UID, 10123);
        assertEquals(PackageInstallIntentService.class.getName(), AppHost.broadcast(added).getComponent().getClassName());
        AppHost.settle();

        // The tap reported the click, the install its own tracking.
        assertEquals(tracked + 2, AppHost.backend().requests("PUT /api/users/me/app-offers/offer-1/tracking"));
        assertTrue(AppHost.trayTitles().toString(), AppHost.trayTitles().contains("Win R$ 5,00"));
    }
}

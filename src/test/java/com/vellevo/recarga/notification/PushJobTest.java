/*
 * Checks that background messages end in the tray. A push broadcast goes to GcmIntentService and a
 * SIM-loaded broadcast goes to SimChangedIntentService; each is checked by the service it started,
 * then by the notification title after settle. The push test also opens NotificationsActivity and
 * looks for the push's message in the list.
 */
package com.vellevo.recarga.notification;

import android.app.Activity;
import android.content.Intent;

import com.vellevo.recarga.AppHost;
import com.vellevo.recarga.activity.NotificationsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * What reaches the app in the background ends as a notification: a push, and the notice that a
 * new SIM card was loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {
    @Test
    public void aPushShowsInTheTrayAndInTheNotificationList() throws Exception {
        AppHost.startAsNewUser(shown -> { });
        // The push carries the app's package as its category, as platform push delivery does,
        // along with title, message and defaultAction extras.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(AppHost.context().getPackageName())
                .putExtra("title", "Double credit today").putExtra("message", "Top up R$ 30 and get R$ 60")
                .putExtra("defaultAction", "RECHARGE");

        assertEquals(GcmIntentService.class.getName(), AppHost.broadcast(push).getComponent().getClassName());
        AppHost.settle();

        assertTrue(AppHost.trayTitles().toString(), AppHost.trayTitles().contains("Double credit today"));
        Activity list = AppHost.start(new Intent(AppHost.context(), NotificationsActivity.class));
        assertTrue(AppHost.visibleTexts(list).toString(), AppHost.visibleTexts(list).contains("Top up R$ 30 and get R$ 60"));
    }

    @Test
    public void aLoadedSimCardBringsTheSimChangedNotification() throws Exception {
        AppHost.startAsNewUser(shown -> { });
        // LOADED in the ss extra marks a SIM card that has finished loading.
        Intent simChanged = new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "LOADED");

        assertEquals(SimChangedIntentService.class.getName(), AppHost.broadcast(simChanged).getComponent().getClassName());
        AppHost.settle();

        assertTrue(AppHost.trayTitles().toString(), AppHost.trayTitles().contains("New SIM card?"));
    }
}

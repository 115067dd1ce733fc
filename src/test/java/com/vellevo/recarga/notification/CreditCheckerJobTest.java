package com.vellevo.recarga.notification;

import android.content.SharedPreferences;

import com.vellevo.recarga.AppHost;
import com.vellevo.recarga.RecargaApplication;
import com.vellevo.recarga.services.PreferencesService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The no-credit check runs from its alarm, which the app sets when it starts and sets again at
 * each check.
 */
@RunWith(RobolectricTestRunner.class)
public class CreditCheckerJobTest {
    @Test
    public void theAlarmRunsTheCheckAndIsSetForTheNext() throws Exception {
        AppHost.install();
        // The checker runs for the devices of the CheckBalance test group.
        AppHost.userService();
        ((RecargaApplication) AppHost.context()).getPreferencesService().overrideAb("CheckBalance", true);
        AppHost.startAsNewUser(shown -> { });
        ShadowAlarmManager.ScheduledAlarm alarm = AppHost.alarmFor(CreditCheckerBroadcastReceiver.class);
        assertNotNull(alarm);

        // Robolectric moves the clock of Android's classes alone; the app reads the wall clock, so
        // the time up to the alarm passes for it by dating its last check back by that time.
        Duration untilAlarm = Duration.ofMillis(alarm.triggerAtTime - System.currentTimeMillis() + 1000);
        ShadowSystemClock.advanceBy(untilAlarm);
        SharedPreferences preferences = PreferencesService.getSharedPreferences(AppHost.context());
        preferences.edit().putLong(CreditCheckerIntentService.PREFERENCE_LAST_CHECK,
                preferences.getLong(CreditCheckerIntentService.PREFERENCE_LAST_CHECK, 0) - untilAlarm.toMillis()).commit();
        long due = System.currentTimeMillis();
        assertEquals(CreditCheckerIntentService.class.getName(),
                AppHost.broadcast(shadowOf(alarm.operation).getSavedIntent()).getComponent().getClassName());
        AppHost.settle();

        assertTrue(preferences.getLong(CreditCheckerIntentService.PREFERENCE_LAST_CHECK, 0) >= due);
        assertTrue(AppHost.alarmFor(CreditCheckerBroadcastReceiver.class).triggerAtTime > alarm.triggerAtTime);
    }
}

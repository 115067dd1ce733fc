/*
 * Checks the daily sync alarm. After startAsNewUser, the DataSyncReceiver alarm repeats every
 * 86400000 ms, which is one day. Firing it starts DataSyncService and leaves a new alarm with the
 * same interval that is due later.
 */
package com.vellevo.recarga.services;

import com.vellevo.recarga.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The data sync repeats on the interval the server's context gives.
 */
@RunWith(RobolectricTestRunner.class)
public class DataSyncJobTest {
    @Test
    public void theSyncAlarmRunsTheSyncAndKeepsItsInterval() throws Exception {
        AppHost.startAsNewUser(shown -> { });
        ShadowAlarmManager.ScheduledAlarm alarm = AppHost.alarmFor(DataSyncReceiver.class);
        assertEquals(86400000L, alarm.interval);

        // The clock moves to one second past the due time: an alarm due 5000 ms from now means an
        // advance of 6000 ms.
        ShadowSystemClock.advanceBy(Duration.ofMillis(alarm.triggerAtTime - System.currentTimeMillis() + 1000));
        assertEquals(DataSyncService.class.getName(), AppHost.broadcast(shadowOf(alarm.operation).getSavedIntent()).getComponent().getClassName());
        AppHost.settle();

        ShadowAlarmManager.ScheduledAlarm next = AppHost.alarmFor(DataSyncReceiver.class);
        assertEquals(86400000L, next.interval);
        // A later trigger time shows the sync set its next run instead of leaving the old one.
        assertTrue(next.triggerAtTime > alarm.triggerAtTime);
    }
}

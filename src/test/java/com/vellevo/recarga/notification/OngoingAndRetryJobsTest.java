/*
 * Exercises the tray's ongoing notification and the registration retry. The balance tests put the
 * device on a Brazilian operator's SIM, switch on A/B flags through overrideAb, and start as a new
 * user. They then press the balance button inside the notification's own layout; depending on the
 * flags, the press schedules two dialog alarms or places a call. The retry test makes the backend
 * refuse one registration run, then replays the alarm that run left. It expects the device
 * registered and no alarm left.
 */
package com.vellevo.recarga.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.FrameLayout;

import com.vellevo.recarga.AppHost;
import com.vellevo.recarga.R;
import com.vellevo.recarga.RecargaApplication;
import com.vellevo.recarga.dialog.OngoingSmsDialog;
import com.vellevo.recarga.dialog.RateBalanceDialog;
import com.vellevo.recarga.services.PreferencesService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ongoing notification that the start puts in the tray, whose balance button checks the SIM's
 * balance; and the registration run that sets its own retry alarm when the server can't be
 * reached.
 */
@RunWith(RobolectricTestRunner.class)
public class OngoingAndRetryJobsTest {
    @Test
    public void theBalanceButtonSendsTheCheckBySmsAndAsksHowItWent() throws Exception {
        PreferencesService preferences = deviceOnTheSimOf("VIVO");
        // The SMS and rate-balance flags together lead to the two dialog alarms checked below.
        preferences.overrideAb("OngoingNotificationSms", true);
        preferences.overrideAb("OngoingNotificationRateBalance", true);
        AppHost.startAsNewUser(shown -> { });

        assertEquals(OngoingNotificationService.class.getName(), tapBalanceButton().getComponent().getClassName());
        AppHost.settle();

        ShadowAlarmManager.ScheduledAlarm smsDialog = AppHost.alarmFor(OngoingSmsDialog.class);
        ShadowAlarmManager.ScheduledAlarm rateDialog = AppHost.alarmFor(RateBalanceDialog.class);
        // The SMS notice is due before the question about the result, so the person sees them in
        // that order.
        assertTrue(smsDialog.triggerAtTime < rateDialog.triggerAtTime);
        Activity sms = AppHost.start(shadowOf(smsDialog.operation).getSavedIntent());
        assertEquals(Arrays.asList("Balance check", "Your operator will send your balance by SMS.", "OK"), AppHost.visibleTexts(sms));
        AppHost.acceptDialog();
        assertTrue(sms.isFinishing());
        Activity rate = AppHost.start(shadowOf(rateDialog.operation).getSavedIntent());
        // For a VIVO SIM in Brazil, the rate dialog's intent data is sms:8000.
        assertEquals("sms:8000", rate.getIntent().getDataString());
        assertEquals(Arrays.asList("Balance check", "Did you get your balance?", "No", "Yes"), AppHost.visibleTexts(rate));
        // acceptDialog returns the label of the button it pressed, here Yes, the last of the four
        // texts.
        assertEquals("Yes", AppHost.acceptDialog());
        assertTrue(rate.isFinishing());
    }

    @Test
    public void theUssdGroupsBalanceButtonDialsTheOperatorsCode() throws Exception {
        // With the USSD flag on, the press ends in a call rather than in the SMS flow of the test
        // above.
        deviceOnTheSimOf("VIVO").overrideAb("OngoingNotificationUssd", true);
        AppHost.startAsNewUser(shown -> { });

        tapBalanceButton();
        AppHost.settle();

        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The scheme-specific part is the dialled code itself, *8000# for this operator.
        assertEquals("*8000#", call.getData().getSchemeSpecificPart());
    }

    @Test
    public void aFailedRegistrationSetsItsRetryAlarmWhichRegistersTheDevice() throws Exception {
        BackendServer backend = AppHost.backend();
        AppHost.install();
        PreferencesService preferences = preferences();
        preferences.setPolicyAccepted();
        Intent run = new Intent(AppHost.context(), RegistrationReciever.class)
                .putExtra(RegistrationIntentService.POST_STATS_EVENT, RegistrationIntentService.POST_STATS_EVENT_OPEN);

        // The refusal sits in try/finally so it is lifted even if the broadcast throws, leaving
        // the server reachable for the retry below.
        backend.refuse(true);
        try {
            AppHost.broadcast(run);
            AppHost.settle();
        } finally {
            backend.refuse(false);
        }
        // With no server reply the run stores no token, and the retry alarm is its only way
        // forward.
        assertNull(preferences.getAccessToken());
        ShadowAlarmManager.ScheduledAlarm retry = AppHost.alarmFor(RegistrationReciever.class);
        assertNotNull(retry);

        // The retry alarm's saved intent is broadcast as the alarm would deliver it when it fires.
        AppHost.broadcast(shadowOf(retry.operation).getSavedIntent());
        AppHost.settle();

        assertNotNull(preferences.getAccessToken());
        assertEquals(preferences.getRegistrationId(), preferences.getApiRegistrationId());
        // A successful retry leaves no further alarm behind.
        assertNull(AppHost.alarmFor(RegistrationReciever.class));
    }

    /**
     * Taps the balance button of the ongoing notification in the tray, as a person does. Returns
     * the service that the button's broadcast started.
     */
    private static Intent tapBalanceButton() {
        // Id 2000 is the notification the start posted; the flag check confirms it is the ongoing
        // one.
        Notification ongoing = shadowOf((NotificationManager) AppHost.context().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2000);
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The notification's RemoteViews are inflated into a throwaway FrameLayout so the balance
        // button can be clicked as a tap would.
        ongoing.contentView.apply(AppHost.context(), new FrameLayout(AppHost.context())).findViewById(R.id.balanceButton).performClick();
        // Idling the main looper delivers the broadcast the click sent, so the service start is
        // recorded before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // Peek, not get, so the recorded service start is left in place.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
    }

    private static PreferencesService deviceOnTheSimOf(String operator) {
        AppHost.install();
        TelephonyManager telephony = (TelephonyManager) AppHost.context().getSystemService(Context.TELEPHONY_SERVICE);
        // Country br and the operator name are set so the app can match the SIM to its operator's
        // provider.
        shadowOf(telephony).setSimCountryIso("br");
        shadowOf(telephony).setSimOperatorName(operator);
        return preferences();
    }

    private static PreferencesService preferences() {
        AppHost.userService();
        return ((RecargaApplication) AppHost.context()).getPreferencesService();
    }
}

/*
 * Handles actions from the app's ongoing notification on a background worker. It records an open
 * event for each intent. It then places a call or schedules an SMS dialog, cancels a notification
 * by id, or calls toggleFlash. Services are injected in onCreate before any intent is handled. The
 * call path can also schedule a rating dialog through rateBalance, guarded by an A/B test and a
 * stored flag. Every non-null intent ends with GcmBroadcastReceiver.completeWakefulIntent.
 */
package com.vellevo.recarga.notification;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import javax.inject.Inject;

import com.vellevo.recarga.RecargaApplication;
import com.vellevo.recarga.dialog.OngoingSmsDialog;
import com.vellevo.recarga.dialog.RateBalanceDialog;
import com.vellevo.recarga.services.ErrorService;
import com.vellevo.recarga.services.NotificationService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.TrackingService;

public class OngoingNotificationService extends IntentService {

    @Inject
    ErrorService errorService;

    @Inject
    TrackingService trackingService;

    @Inject
    NotificationService notificationService;

    @Inject
    PreferencesService preferencesService;
    
    public OngoingNotificationService() {
        // The name labels the IntentService worker thread, and intents are handled on it one at a
        // time.
        super("OngoingNotificationService");
    }

    @Override
    public void onCreate() {
        // Injection happens here so the fields are set before onHandleIntent, which only runs
        // after onCreate.
        super.onCreate();
        ((RecargaApplication) getApplication()).inject(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if(intent != null) {
            // An intent without extras skips tracking and every action branch, but it still
            // reaches completeWakefulIntent.
            if(intent.getExtras() != null){
                trackingService.event("Notification", "open", intent.getStringExtra("Notification"));

                if ("com.vellevo.recarga.call".equals(intent.getAction())) {
                    // The data URI's scheme picks the branch: "sms" schedules the dialog, and any
                    // other scheme is dialled through ACTION_CALL with the same URI. getData must
                    // be non-null here.
                    String send = intent.getData().getScheme();
                    String operator = preferencesService.getSimOperatorsNames();
                    trackingService.event("Nav", "RateBalance", "Send/" + send + "/" + operator);

                    if (send.equals("sms")) {
                        // The dialog starts one second later through an RTC_WAKEUP alarm. Request
                        // code 3006 with flags 0 matches an existing PendingIntent, so a repeat
                        // tap within that second replaces the pending alarm instead of adding
                        // another.
                        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        PendingIntent alarmIntent;
                        Intent dialog = new Intent(this, OngoingSmsDialog.class);
                        // NO_HISTORY keeps the activity off the back stack once it is left.
                        // NEW_TASK is required to start an activity from a service context.
                        dialog.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
                        alarmIntent = PendingIntent.getActivity(this,
                                3006,
                                dialog, 0);

                        alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, alarmIntent);
                    }
                    else {
                        Intent dialIntent = new Intent(Intent.ACTION_CALL, intent.getData());
                        dialIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(dialIntent);
                    }
                    rateBalance(intent.getData());
                    // Closing system dialogs collapses the notification shade so the call or the
                    // dialog can be seen.
                    sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                }
                else if ("com.vellevo.recarga.ongoing.cancel".equals(intent.getAction())) {
                    // A missing id defaults to 0, and that value is still passed to
                    // cancelNotification.
                    int id = intent.getIntExtra("com.vellevo.recarga.NotificationId", 0);
                    notificationService.cancelNotification(id);
                }
                else {
                    notificationService.toggleFlash();
                }

            }
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    private void rateBalance(Uri data){
        // Runs only for users in the "OngoingNotificationRateBalance" test and only while the
        // stored flag is false. Setting the flag at the end makes later calls skip this while it
        // stays true.
        if (preferencesService.abTest("OngoingNotificationRateBalance") && !preferencesService.isOngoingRateBalance()) {
            AlarmManager alarmMgr;
            PendingIntent alarmIntent;
            alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

            Intent intent = new Intent(this, RateBalanceDialog.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The dialog receives the same URI that was called or messaged.
            intent.setData(data);

            alarmIntent = PendingIntent.getActivity(this, 3007, intent, 0);
            // Cancelling drops any alarm for an equal PendingIntent (request code 3007), so at
            // most one rating dialog is pending. It then fires 30 000 ms after now.
            alarmMgr.cancel(alarmIntent);
            alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 30000, alarmIntent);
            preferencesService.setOngoingRateBalance(true);
        }
    }

}

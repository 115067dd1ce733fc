/*
 * Receives the retry alarm broadcast and forwards the same intent, extras included, to
 * RegistrationIntentService under a wake lock; the service releases that lock through
 * completeWakefulIntent when its run ends.
 */
package com.vellevo.recarga.notification;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.vellevo.recarga.RecargaApplication;

public class RegistrationReciever extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Redirecting the received intent keeps its repeat count and event, so the service
            // sees the values that startAlarm stored.
            startWakefulService(context, intent.setComponent(new ComponentName(context.getPackageName(), RegistrationIntentService.class.getName())));
        } catch (Throwable throwable) {
            handleError(context, throwable);
        }
    }

    private void handleError(Context context, Throwable throwable) {
        try {
            ((RecargaApplication) context.getApplicationContext()).getTrackingService().error(throwable,false);
        } catch (Throwable inner) {
            // Errors are reported through the application's tracking service, and they fall back
            // to the log if reporting also throws.
            Log.e("CRASH", "RegistrationReceiverError", throwable);
        }
    }
}

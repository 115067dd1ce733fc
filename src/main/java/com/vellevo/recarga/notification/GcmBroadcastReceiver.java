package com.vellevo.recarga.notification;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives push messages (and the pushes NotificationService re-sends after a delay) and hands
 * them to GcmIntentService under a wake lock, which GcmIntentService releases.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Redirects the received broadcast itself, extras intact, to GcmIntentService.
        startWakefulService(context, intent.setComponent(new ComponentName(context.getPackageName(), GcmIntentService.class.getName())));
    }
}

/*
 * Forwards the received broadcast, with its extras, to SmsIntentService under a wake lock that
 * stays held until that service completes the wakeful intent.
 */
package com.vellevo.recarga.notification;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class SmsReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        startWakefulService(context, intent.setComponent(new ComponentName(context.getPackageName(), SmsIntentService.class.getName())));
    }
}

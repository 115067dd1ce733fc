/*
 * Redirects each received broadcast to PackageInstallIntentService, changing only its target
 * component, and holds a wake lock until that service calls completeWakefulIntent.
 */
package com.vellevo.recarga.notification;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class PackageInstallBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        startWakefulService(context,
                intent.setComponent(new ComponentName(context.getPackageName(),
                        PackageInstallIntentService.class.getName())));
    }

}

package com.vellevo.recarga.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Target of DataSyncService's repeating alarm: starts DataSyncService under a wake lock, which
 * DataSyncService releases when the sync ends.
 */
public class DataSyncReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        startWakefulService(context, intent.setComponent(new ComponentName(context.getPackageName(), DataSyncService.class.getName())));
    }
}

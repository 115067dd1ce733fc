/*
 * Runs when the credit-check alarm's PendingIntent fires. It starts CreditCheckerIntentService
 * under a wake lock, but only when prepareCheck finds the check enabled, online and due.
 */
package com.vellevo.recarga.notification;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.vellevo.recarga.services.PreferencesService;

/**
 * Broadcast Receiver triggered by PendingIntent
 *
 */
public class CreditCheckerBroadcastReceiver extends WakefulBroadcastReceiver {	

	@Override
	public void onReceive(Context context, Intent intent) {
		//Check if enabled and interval between two checks
		SharedPreferences sharedPreferences = PreferencesService.getSharedPreferences(context); 
		// Passing forced as true also makes prepareCheck schedule the next alarm, which keeps the
		// one-shot alarm repeating.
		if (CreditCheckerIntentService.prepareCheck(sharedPreferences, context, true)) {
			ComponentName comp = new ComponentName(context.getPackageName(), CreditCheckerIntentService.class.getName());
			startWakefulService(context, (intent.setComponent(comp)));
		}
	}
}

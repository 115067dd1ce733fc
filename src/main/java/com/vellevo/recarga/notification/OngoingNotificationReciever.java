/*
 * Forwards the received broadcast to OngoingNotificationService under a wake lock by pointing the
 * same intent at that service. A failure to start it is reported through the application's
 * tracking service, falling back to a log entry with the original throwable.
 */
package com.vellevo.recarga.notification;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.vellevo.recarga.RecargaApplication;

public class OngoingNotificationReciever extends WakefulBroadcastReceiver {	

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
	            ComponentName comp = new ComponentName(context.getPackageName(), OngoingNotificationService.class.getName());
	            startWakefulService(context, (intent.setComponent(comp)));
	        } catch (Throwable t) {    
	        	handleError(context, t);
	        }
            
	}
	
	/**
	 * Uses the same "CRASH" tag and message text as the handleError in InstallBroadcastReceiver.
	 */
	private void handleError(Context context, Throwable t) {
    	try {
    		RecargaApplication app = (RecargaApplication) context.getApplicationContext();    		
    		app.getTrackingService().error(t, false);
    	} catch (Throwable t2) {
    		Log.e("CRASH", "InstallBroadCastReceiverError", t);
    	}
    }
}

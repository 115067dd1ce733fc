/*
 * Receives the install broadcast and fans the same intent out: first to InstallIntentService under
 * a wake lock, then to four third-party install receivers, one after another. Each hand-off has
 * its own try block, so a throwable from one still lets the later ones run, and every failure goes
 * through handleError.
 */
package com.vellevo.recarga.install;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.appsflyer.SingleInstallBroadcastReceiver;
import com.google.ads.conversiontracking.InstallReceiver;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.mixpanel.android.mpmetrics.InstallReferrerReceiver;
import com.vellevo.recarga.RecargaApplication;

public class InstallBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            ComponentName comp = new ComponentName(context.getPackageName(), InstallIntentService.class.getName());
            // setComponent changes this intent in place and returns it, so every receiver called
            // below gets the intent with its component pointing at InstallIntentService.
            startWakefulService(context, (intent.setComponent(comp)));
        } catch (Throwable t) {    
        	handleError(context, t);
        }
        
        try {
            new SingleInstallBroadcastReceiver().onReceive(context, intent);
        } catch (Throwable t) {
            handleError(context, t);
        }

        try {
            new CampaignTrackingReceiver().onReceive(context,intent);
        } catch (Throwable t) {
            handleError(context, t);
        }
        
        try {
        	new InstallReferrerReceiver().onReceive(context, intent);
        } catch (Throwable t) {
        	handleError(context, t);
        }
        
        try {	
        	new InstallReceiver().onReceive(context, intent);
        } catch (Throwable t) {	
        	handleError(context, t);
        }
    }
    
    /**
     * Reports through the application's tracking service; if that throws, for example when the
     * application context is not a RecargaApplication, the original throwable is logged instead.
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

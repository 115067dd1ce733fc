package com.vellevo.recarga.notification;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.Intent;
import android.os.Build;

import javax.inject.Inject;

import com.newrelic.agent.android.NewRelic;
import com.vellevo.recarga.RecargaApplication;
import com.vellevo.recarga.services.NotificationService;

import org.jdeferred.Promise;

/**
 * This {@code IntentService} handles the GCM notification Intents.
 * The {@link GcmBroadcastReceiver} obtains the wakelock, starts this 
 * service and returns, so IntentService differs from regular Service in 
 * that (1) IntentService runs on a separate worker thread not on the 
 * main UI thread every time and (2) it stops itself when it runs out of work. 
 */
public class GcmIntentService extends IntentService {
        	
	@Inject
	NotificationService notificationService;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	((RecargaApplication)getApplication()).inject(this);
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    @Override
    protected void onHandleIntent(final Intent intent) {
    	 
    	// A null intent does nothing, and no wake lock is released.
    	if (intent != null) {
    		try {
    			final long start = System.currentTimeMillis();

    			// Blocks up to 60 s so the work runs before onHandleIntent returns and the service
    			// stops itself.
    			notificationService.onHandleIntent(intent)
    			.always(new org.jdeferred.AlwaysCallback<Void, Throwable>() { 
    				@Override
                    public void onAlways(Promise.State state, Void v, Throwable t) {                         
    					// Error when the promise ended with a throwable, Timing otherwise; both
    					// record elapsed milliseconds.
    					NewRelic.recordMetric("GcmIntentService", t != null ? "Error" : "Timing", System.currentTimeMillis() - start);                                            
    					// Release the wake lock provided by the BroadcastReceiver.
    					GcmBroadcastReceiver.completeWakefulIntent(intent);                        
    				}  
    			}).waitSafely(60 * 1000);

    		} catch (InterruptedException e) {        
    			// Release the wake lock provided by the BroadcastReceiver.
    			GcmBroadcastReceiver.completeWakefulIntent(intent);
    		}
    	}
    }
}

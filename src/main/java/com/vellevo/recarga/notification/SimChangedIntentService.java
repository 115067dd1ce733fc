package com.vellevo.recarga.notification;

import android.app.IntentService;
import android.content.Intent;

import javax.inject.Inject;

import com.vellevo.recarga.RecargaApplication;
import com.vellevo.recarga.services.NotificationService;

import org.jdeferred.Promise;

/**
 * Sends the SIM-changed notification when SimChangedBroadcastReceiver reports that a SIM card was
 * loaded.
 */
public class SimChangedIntentService extends IntentService {

    /**
     * The SIM state extra of SIM_STATE_CHANGED, and its value once a card is ready and read.
     */
    static final String EXTRA_SIM_STATE = "ss";
    static final String SIM_STATE_LOADED = "LOADED";

    @Inject
    NotificationService notificationService;

    public SimChangedIntentService() {
        super("SimChangedIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ((RecargaApplication) getApplication()).inject(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            // The broadcast comes for every state a SIM passes through; only a loaded card
            // counts, so one change gives one notification.
            if (SIM_STATE_LOADED.equals(intent.getStringExtra(EXTRA_SIM_STATE))) {
                try {
                    // Blocks up to 60 s so the notification is sent before the service stops.
                    notificationService.sendSimCardChangedNotification().always(new org.jdeferred.AlwaysCallback<Void, Throwable>() {
                        @Override
                        public void onAlways(Promise.State state, Void v, Throwable t) {
                            SimChangedBroadcastReceiver.completeWakefulIntent(intent);
                        }
                    }).waitSafely(60 * 1000);
                } catch (InterruptedException e) {
                    SimChangedBroadcastReceiver.completeWakefulIntent(intent);
                }
            } else {
                SimChangedBroadcastReceiver.completeWakefulIntent(intent);
            }
        }
    }
}

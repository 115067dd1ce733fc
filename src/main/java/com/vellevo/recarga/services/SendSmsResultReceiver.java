/*
 * Receives the broadcast that reports whether an outgoing SMS was sent, and settles the owning
 * task's deferred. Success resolves it with null; every other result code rejects it with an
 * exception that names the failure. The receiver unregisters itself first, so each registration
 * handles only one broadcast.
 */
package com.vellevo.recarga.services;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.util.Log;

class SendSmsResultReceiver extends BroadcastReceiver {

    private final SendSmsTask outer;

    SendSmsResultReceiver(SendSmsTask outer) {
        this.outer = outer;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            // Unregistering throws if the receiver is no longer registered. That error is only
            // logged, so the send result is still processed.
            outer.context.unregisterReceiver(this);
        } catch (Throwable e) {
            Log.e("sendSMS", e.getMessage(), e);
        }

        // Only a pending deferred is settled, because a deferred that is already resolved or
        // rejected cannot be settled again.
        if (outer.deferred.isPending()) {
            int result = getResultCode();
            switch (result) {
                case Activity.RESULT_OK:
                    outer.deferred.resolve(null);
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    // The errorCode extra defaults to -1 when it is absent, which gives the
                    // message Generic failure -1.
                    outer.deferred.reject(new RuntimeException("Generic failure " + intent.getIntExtra("errorCode", -1)));
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    outer.deferred.reject(new RuntimeException("Radio off"));
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    outer.deferred.reject(new RuntimeException("Null PDU"));
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    outer.deferred.reject(new RuntimeException("No service"));
                    break;
                case 5:
                    // Result code 5 is rejected as a SecurityException, so callers can tell it
                    // apart from the RuntimeException cases.
                    outer.deferred.reject(new SecurityException("Missing Permissions"));
                    break;
                default:
                    // Unlisted codes keep the raw value in the message, so code 7 gives Default 7.
                    outer.deferred.reject(new RuntimeException("Default " + result));
                    break;
            }
        }
    }
}

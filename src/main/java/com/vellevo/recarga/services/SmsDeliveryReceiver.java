/*
 * Receives the SMS delivery-report broadcast for the owning task, unregisters itself and logs
 * whether the message was delivered. It never touches the task's deferred, so only the send-result
 * receiver decides how that promise ends.
 */
package com.vellevo.recarga.services;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class SmsDeliveryReceiver extends BroadcastReceiver {

    private final SendSmsTask outer;

    SmsDeliveryReceiver(SendSmsTask outer) {
        this.outer = outer;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            outer.context.unregisterReceiver(this);
        } catch (Throwable e) {
            Log.e("sendSMS", e.getMessage(), e);
        }
        int result = getResultCode();
        switch (result){
            case Activity.RESULT_OK:
                Log.d("SMS STATUS", "SMS delivered");
                break;
            case Activity.RESULT_CANCELED:
                Log.d("SMS STATUS", "SMS not delivered");
                break;
            default:
                // Any code other than OK or CANCELED is logged as an error with the code appended.
                Log.e("SMS STATUS", "Default delivered" + result);
        }
    }
}

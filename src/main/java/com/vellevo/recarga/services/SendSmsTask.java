/*
 * Sends one text message with SmsManager and settles a caller's deferred from the outcome. run
 * creates a receiver for the sent broadcast and one for the delivery broadcast, registers each
 * under its own action, wraps that action in a one-shot PendingIntent, and only then hands the
 * message to SmsManager, so neither report can arrive before its receiver listens. If registering
 * or sending throws, both receivers are unregistered and the deferred is rejected unless it was
 * already settled.
 */
package com.vellevo.recarga.services;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.SmsManager;

import org.jdeferred.Deferred;

/**
 * Sends one SMS through SmsManager. SendSmsResultReceiver settles deferred from the sent
 * status; SmsDeliveryReceiver only logs the delivery report. Each receiver unregisters itself
 * after its one broadcast.
 */
class SendSmsTask implements Runnable {

    /**
     * Each receiver is registered for its own action, so the sent report and the delivery report
     * cannot reach the wrong receiver.
     */
    private static final String SENT_ACTION = "com.vellevo.recarga.SMS_SENT";
    private static final String DELIVERED_ACTION = "com.vellevo.recarga.SMS_DELIVERED";

    final Context context;
    final String number;
    final String text;
    /**
     * Owned by the caller, who reads its promise; run itself settles it only when registering or
     * sending throws.
     */
    final Deferred<Void, Throwable, Void> deferred;

    SendSmsTask(Context context, String number, String text, Deferred<Void, Throwable, Void> deferred) {
        this.context = context;
        this.number = number;
        this.text = text;
        this.deferred = deferred;
    }

    @Override
    public void run() {
        // Declared outside the try so the catch blocks can unregister whichever receivers were
        // created before the failure.
        BroadcastReceiver sentReceiver = null;
        BroadcastReceiver deliveredReceiver = null;
        try {
            sentReceiver = new SendSmsResultReceiver(this);
            PendingIntent sent = register(sentReceiver, SENT_ACTION);
            deliveredReceiver = new SmsDeliveryReceiver(this);
            PendingIntent delivered = register(deliveredReceiver, DELIVERED_ACTION);
            SmsManager.getDefault().sendTextMessage(number, null, text, sent, delivered);
        } catch (SecurityException e) {
            unregister(sentReceiver);
            unregister(deliveredReceiver);
            // isPending keeps the deferred from being settled twice if a receiver already
            // answered.
            if (deferred.isPending()) {
                deferred.reject(new SecurityException("Missing Permissions"));
            }
        } catch (RuntimeException e) {
            unregister(sentReceiver);
            unregister(deliveredReceiver);
            if (deferred.isPending()) {
                deferred.reject(e);
            }
        }
    }

    private void unregister(BroadcastReceiver receiver) {
        // Null when the failure happened before this receiver was created.
        if (receiver == null) {
            return;
        }
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignored) {
            // not registered, or already unregistered itself
        }
    }

    /**
     * The broadcast is limited to this app's package, and the receiver is not exported where
     * the platform asks for that choice.
     */
    private PendingIntent register(BroadcastReceiver receiver, String action) {
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, new IntentFilter(action));
        }
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        // FLAG_ONE_SHOT lets the intent be sent once; FLAG_IMMUTABLE, available from API 23, keeps
        // the sender from filling in the intent.
        int flags = PendingIntent.FLAG_ONE_SHOT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        // Both intents use request code 0; they stay distinct because their actions differ.
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }
}

// Stand-in for Google Play Services GCM: com.google.android.gms.gcm.GoogleCloudMessaging; not the real SDK.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

/**
 * Registers without any network: the registration id is derived from the package and the sender
 * ids, so the same app and senders always get the same id.
 */
public class GoogleCloudMessaging {

    private static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        StringBuilder key = new StringBuilder(context.getPackageName());
        for (String senderId : senderIds) {
            key.append('|').append(senderId);
        }
        return "APA91b" + UUID.nameUUIDFromBytes(key.toString().getBytes("UTF-8")).toString().replace("-", "");
    }

    /**
     * The "message_type" extra of a received message; a message without one is a plain message.
     * Null for any other intent.
     */
    public String getMessageType(Intent intent) {
        if (intent == null || !"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            return null;
        }
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}

package com.vellevo.recarga.services;

import android.os.AsyncTask;

/**
 * Works out off the main thread whether the ongoing notification is on;
 * NotificationService$18$1 then builds it, or removes it.
 */
class NotificationService$18 extends AsyncTask<Void, Void, Void> {

    final NotificationService this$0;

    NotificationService$18(NotificationService notificationService) {
        this.this$0 = notificationService;
    }

    @Override
    protected Void doInBackground(Void... params) {
        this$0.isOngoingNotificationEnabled().always(new NotificationService$18$1(this));
        return null;
    }
}

package com.vellevo.recarga.services;

import android.os.AsyncTask;

/**
 * Works out off the main thread whether the ongoing notification is on;
 * OngoingNotificationCallback then builds it, or removes it.
 */
class OngoingNotificationTask extends AsyncTask<Void, Void, Void> {

    final NotificationService notificationService;

    OngoingNotificationTask(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    @Override
    protected Void doInBackground(Void... params) {
        notificationService.isOngoingNotificationEnabled().always(new OngoingNotificationCallback(this));
        return null;
    }
}

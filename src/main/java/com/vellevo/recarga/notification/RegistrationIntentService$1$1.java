package com.vellevo.recarga.notification;

import android.os.AsyncTask;

import org.jdeferred.impl.DeferredObject;

/**
 * Runs the push registration, the stats post and the SIM check together;
 * RegistrationIntentService$1$1$1 settles the run when all succeed, $1$1$2 when one fails.
 */
class RegistrationIntentService$1$1 extends AsyncTask<Void, Void, Void> {

    final RegistrationIntentService$1 owner;
    final DeferredObject<Void, Throwable, Void> deferred;

    RegistrationIntentService$1$1(RegistrationIntentService$1 owner, DeferredObject<Void, Throwable, Void> deferred) {
        this.owner = owner;
        this.deferred = deferred;
    }

    @Override
    protected Void doInBackground(Void... params) {
        RegistrationIntentService service = owner.service;
        service.deferredManager.when(
                service.registerForNotifications(owner.intent),
                service.postStats(owner.intent.getStringExtra(RegistrationIntentService.POST_STATS_EVENT)),
                service.verifySimPhones())
                .then(new RegistrationIntentService$1$1$1(this), new RegistrationIntentService$1$1$2(this));
        return null;
    }
}

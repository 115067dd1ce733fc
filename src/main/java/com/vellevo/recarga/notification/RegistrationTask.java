package com.vellevo.recarga.notification;

import android.os.AsyncTask;

import org.jdeferred.impl.DeferredObject;

/**
 * Runs the push registration, the stats post and the SIM check together; RegistrationDoneCallback
 * settles the run when all succeed, RegistrationFailCallback when one fails.
 */
class RegistrationTask extends AsyncTask<Void, Void, Void> {

    final RegistrationConnectedPipe owner;
    final DeferredObject<Void, Throwable, Void> deferred;

    RegistrationTask(RegistrationConnectedPipe owner, DeferredObject<Void, Throwable, Void> deferred) {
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
                .then(new RegistrationDoneCallback(this), new RegistrationFailCallback(this));
        return null;
    }
}

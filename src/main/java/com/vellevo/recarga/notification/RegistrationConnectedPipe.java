/*
 * Runs the registration work once the connect step has resolved: pipeDone starts a
 * RegistrationTask and returns a promise that stays pending until that task's done or fail
 * callback settles it. The pipe's fields give those callbacks the service, the triggering intent
 * and the start time.
 */
package com.vellevo.recarga.notification;

import android.content.Intent;
import android.os.AsyncTask;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.DonePipe;

class RegistrationConnectedPipe implements DonePipe<Void, Void, Throwable, Void> {
    final RegistrationIntentService service;
    final Intent intent;
    final long startTime;

    RegistrationConnectedPipe(RegistrationIntentService service, Intent intent, long startTime) {

        this.service = service;
        this.intent = intent;
        this.startTime = startTime;
    }

    @Override
    public Promise<Void, Throwable, Void> pipeDone(Void result) {
        final DeferredObject<Void, Throwable, Void> deferred = new DeferredObject<>();

        RegistrationTask task = new RegistrationTask(this, deferred);
        Void[] params = new Void[0];
        // AsyncTasks are started through the NewRelic instrumentation
        if (!(task instanceof AsyncTask)) {
            task.execute(params);
        } else {
            AsyncTaskInstrumentation.execute((AsyncTask) task, params);
        }
        // The deferred is returned unsettled, so waitSafely in onHandleIntent keeps blocking on it
        // until a callback resolves or rejects it.
        return deferred;
    }
}

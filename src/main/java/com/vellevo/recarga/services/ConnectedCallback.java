/*
 * Connection callback that, once the Google API client reports a connection, starts a
 * ConnectedCallbackTask with itself while the shared deferred is still pending.
 * GoogleApiClientHolder supplies the holder and deferred. Locking on the deferred matches that
 * holder's failure listener, so a connection and a failure never both act on it.
 */
package com.vellevo.recarga.services;

import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import org.jdeferred.Deferred;

class ConnectedCallback implements GoogleApiClient.ConnectionCallbacks {

    final GoogleApiClientHolder holder;
    final Deferred deferred;

    ConnectedCallback(GoogleApiClientHolder holder, Deferred deferred) {
        this.holder = holder;
        this.deferred = deferred;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The pending check inside the lock means a deferred already rejected by the failure
        // listener starts no task.
        synchronized (deferred) {
            if (deferred.isPending()) {
                ConnectedCallbackTask task = new ConnectedCallbackTask(this);
                Void[] params = new Void[0];
                // Run through the New Relic instrumentation when possible
                if (!(task instanceof AsyncTask)) {
                    task.execute(params);
                } else {
                    AsyncTaskInstrumentation.execute((AsyncTask) task, params);
                }
            }
        }
    }

    /**
     * A suspension is ignored: the deferred is neither resolved nor rejected, so waiting callers
     * keep waiting.
     */
    @Override
    public void onConnectionSuspended(int i) {
    }
}

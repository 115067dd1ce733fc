package com.vellevo.recarga.services;

import android.os.AsyncTask;

/**
 * Resolves the connection deferred of a ConnectedCallback off the main thread, so the callbacks
 * waiting on the connected client do not run on it.
 */
class ConnectedCallbackTask extends AsyncTask<Void, Void, Void> {

    private final ConnectedCallback callback;

    ConnectedCallbackTask(ConnectedCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Same lock and check as the failure listener, so the deferred is settled only once.
        synchronized (callback.deferred) {
            if (callback.deferred.isPending()) {
                callback.deferred.resolve(null);
            }
        }
        return null;
    }
}

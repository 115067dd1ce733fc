/*
 * Wraps a GoogleApiClient built from the given APIs and exposes its connection as a jdeferred
 * promise. The constructor creates one deferred that is shared by ConnectedCallback and an inline
 * failure listener. The listener rejects it with a ConnectionException. Each side checks isPending
 * while holding the deferred's lock, so the first outcome wins. getConnectedGoogleApiClient calls
 * connect() on the first call only, then maps the shared promise to the client itself.
 */
package com.vellevo.recarga.services;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import org.jdeferred.DoneFilter;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class GoogleApiClientHolder {
    private GoogleApiClient googleApiClient;
    /**
     * Set once inside the locked block of getConnectedGoogleApiClient; the second check under the
     * lock stops two racing callers from both calling connect().
     */
    private boolean connectedCalled = false;
    private Promise<Void, ConnectionException, Void> connectedPromise;

    public GoogleApiClientHolder(Context context, Api<? extends Api.ApiOptions.NotRequiredOptions>... apis) {
        DeferredObject<Void, ConnectionException, Void> deferred = new DeferredObject<>();
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(new ConnectedCallback(this, deferred))
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        // Same lock as ConnectedCallback, so a late failure after a connection has
                        // been handled leaves the deferred untouched.
                        synchronized (deferred) {
                            if (deferred.isPending()) {
                                deferred.reject(new ConnectionException(connectionResult));
                            }
                        }
                    }
                });
        for (Api<? extends Api.ApiOptions.NotRequiredOptions> api : apis) {
            builder.addApi(api);
        }
        googleApiClient = builder.build();
        // The promise is taken after build() but before any connect(), because connection only
        // starts in getConnectedGoogleApiClient.
        connectedPromise = deferred.promise();
    }

    public Promise<GoogleApiClient, ConnectionException, Void> getConnectedGoogleApiClient() {
        if (!connectedCalled) {
            synchronized (this) {
                if (!connectedCalled) {
                    connectedCalled = true;
                    googleApiClient.connect();
                }
            }
        }
        // Each call returns a new filtered promise over the same deferred. Once connected, every
        // caller receives the same client instance; after a failure, every caller receives the
        // same ConnectionException.
        return connectedPromise.then(new DoneFilter<Void, GoogleApiClient>() {
            @Override
            public GoogleApiClient filterDone(Void result) {
                return googleApiClient;
            }
        });
    }

    public static class ConnectionException extends RuntimeException {
        private ConnectionResult connectionResult;

        public ConnectionException(ConnectionResult connectionResult) {
            this.connectionResult = connectionResult;
        }

        public ConnectionResult getConnectionResult() {
            return connectionResult;
        }

        @Override
        public String getMessage() {
            // The message carries only the numeric error code of the stored ConnectionResult.
            return String.format("ConnectionResult Error Code: " + connectionResult.getErrorCode());
        }
    }
}

package com.obvatia.android.dataloader;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.h;
import com.android.volley.i;

/**
 * Subclasses build the request for a key. Its ST result is turned into T by adaptResponse before
 * it reaches the callback.
 */
public abstract class VolleyAsyncDataLoader<K, T, ST> implements AsyncDataLoader<K, T> {

    protected h queue;

    public VolleyAsyncDataLoader(h queue) {
        this.queue = queue;
    }

    @Override
    public void load(K key, final Callback<K, T> callback) {

        Request<ST> request = getRequest(key, getListener(key, callback), getErrorListener(key, callback));

        // Every load builds and enqueues a new request. Repeated keys are not merged.
        this.queue.a(request);
    }

    private i.a_2 getErrorListener(final K key, final Callback<K, T> callback) {
        return new i.a_2() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(key, error);
            }
        };
    }

    private i.b_2<ST> getListener(final K key, final Callback<K, T> callback) {
        return new i.b_2<ST>() {
            @Override
            public void onResponse(ST response) {
                // adaptResponse runs inside the listener, so an exception it throws is not routed
                // to onError.
                callback.onSuccess(key, adaptResponse(response));
            }
        };
    }

    public abstract Request<ST> getRequest(K key, i.b_2<ST> listener, i.a_2 errorListener);

    public abstract T adaptResponse(ST response);
}

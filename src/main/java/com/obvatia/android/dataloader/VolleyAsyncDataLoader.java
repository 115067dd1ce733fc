/*
 * Connects a Volley request queue to the AsyncDataLoader callback interface. load asks the
 * subclass for a request of the wire type ST, attaches listeners that report back under the same
 * key, and queues the request. Successful ST results pass through adaptResponse to become T before
 * they reach the callback.
 */
package com.obvatia.android.dataloader;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;

public abstract class VolleyAsyncDataLoader<K, T, ST> implements AsyncDataLoader<K, T> {

    protected RequestQueue queue;

    public VolleyAsyncDataLoader(RequestQueue queue) {
        this.queue = queue;
    }

    @Override
    public void load(K key, final Callback<K, T> callback) {

        Request<ST> request = getRequest(key, getListener(key, callback), getErrorListener(key, callback));

        this.queue.add(request);
    }

    private Response.ErrorListener getErrorListener(final K key, final Callback<K, T> callback) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(key, error);
            }
        };
    }

    /**
     * The key is captured in each listener so the callback can tell which load finished.
     */
    private Response.Listener<ST> getListener(final K key, final Callback<K, T> callback) {
        return new Response.Listener<ST>() {
            @Override
            public void onResponse(ST response) {
                callback.onSuccess(key, adaptResponse(response));
            }
        };
    }

    public abstract Request<ST> getRequest(K key, Response.Listener<ST> listener, Response.ErrorListener errorListener);

    public abstract T adaptResponse(ST response);
}

/*
 * Coalesces identical in-flight HTTP requests into one jdeferred promise per method and URL.
 * runRequest looks the pair up in currentPromises; on a miss, it asks the RequestFactory for a
 * Volley request whose listeners settle a new deferred, adds that request to the RequestQueue, and
 * removes the entry once the deferred settles either way. Later callers for the same pair get the
 * stored promise until then, and after that a new request is sent. Errors that arrive for an
 * already settled deferred go to the optional caughtErrorsListener.
 */
package com.obvatia.android.cache;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class PromiseRequestQueue {

    /**
     * Method, url and result Type are fixed at construction; the retry policy and Gson are
     * optional and set through chainable setters that return this.
     */
    public static class RequestParameter {

        private int method = Request.Method.GET;
        private String url = null;
        private Type type = null;
        private RetryPolicy retryPolicy = null;
        private Gson gson = null;

        public RequestParameter(int method, String url, Type type) {
            this.method = method;
            this.url = url;
            this.type = type;
        }

        public int getMethod() {
            return method;
        }

        public String getUrl() {
            return url;
        }

        public Type getType() {
            return type;
        }

        public RetryPolicy getRetryPolicy() {
            return retryPolicy;
        }

        public RequestParameter setRetryPolicy(RetryPolicy retryPolicy) {
            this.retryPolicy = retryPolicy;
            return this;
        }

        public Gson getGson() {
            return gson;
        }

        public RequestParameter setGson(Gson gson) {
            this.gson = gson;
            return this;
        }

    }

    /**
     * Only method and url count, so two calls with the same pair but a different Type, Gson or
     * retry policy share the first call's promise and its parsed result. url must not be null,
     * because equals and hashCode dereference it.
     */
    private class Key {
        final int method;
        final String url;

        private Key(int method, String url) {
            this.method = method;
            this.url = url;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;

            if (!(o instanceof Key)) return false;

            Key key = (Key) o;

            if (method != key.method) return false;
            if (!url.equals(key.url)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // For a POST (method 1), the hash is 31 + url.hashCode().
            int result = method;
            result = 31 * result + url.hashCode();
            return result;
        }
    }

    private RequestQueue requestQueue;
    private final RequestFactory requestFactory;
    /**
     * Synchronized because callers and the listener callbacks both modify it; entries are removed
     * as soon as their deferred settles.
     */
    private Map<Key, Promise<?,?,?>> currentPromises = Collections.synchronizedMap(new HashMap<Key, Promise<?,?,?>>());
    /**
     * Receives errors that arrive after the deferred has already settled; when it is null, such
     * errors are only logged.
     */
    private FailCallback<Throwable> caughtErrorsListener;


    public PromiseRequestQueue(RequestQueue requestQueue, RequestFactory requestFactory) {
        this.requestQueue = requestQueue;
        this.requestFactory = requestFactory;
    }

    public void setCaughtErrorsListener(FailCallback<Throwable> caughtErrorsListener) {
        this.caughtErrorsListener = caughtErrorsListener;
    }

    public <T> Promise<T, Throwable, Void> runRequest(RequestParameter parameter) {
        final int method = parameter.getMethod();
        final String url = parameter.getUrl();
        final Key key = new Key(method, url);
        // The unchecked cast assumes the earlier caller for this key asked for the same T.
        Promise<T, Throwable, Void> rval = (Promise<T, Throwable, Void>) currentPromises.get(key);
        if (rval == null) {
            final Deferred<T, Throwable, Void> deferred = new DeferredObject<>();
            // The promise is registered before the request is queued, so a caller arriving in the
            // meantime reuses it.
            currentPromises.put(key, deferred.promise());
            final ValueHolder<Throwable> retryListenerErrorHolder = new ValueHolder<>();
            Request<T> request = requestFactory.build(parameter, new Response.Listener<T>() {
                @Override
                public void onResponse(T response) {
                    // Guards against a late response for a deferred that has already settled,
                    // since resolving it twice would throw.
                    if (deferred.isPending()) {
                        Log.d("PromiseRequestQueue", "Resolved "+getUrlLogMessage(method, url));
                        deferred.resolve(response);
                    } else {
                        Log.w("PromiseRequestQueue", "We've got a response for "+getUrlLogMessage(method, url)+", but the deferred is not pending");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (deferred.isPending()) {
                        Log.d("PromiseRequestQueue", "Rejected "+getUrlLogMessage(method, url));
                        deferred.reject(error);
                    } else {
                        Log.w("PromiseRequestQueue", "We've got an error for "+getUrlLogMessage(method, url)+", but the deferred is not pending", error);
                        if (caughtErrorsListener != null) {
                            caughtErrorsListener.onFail(error);
                        }
                    }
                }
            });
            // A per-parameter retry policy replaces whatever policy the factory set; null keeps
            // the factory's policy.
            if (parameter.getRetryPolicy() != null) {
                request.setRetryPolicy(parameter.getRetryPolicy());
            }
            if (method == Request.Method.GET) {
                // Only GET responses may be kept in Volley's own response cache.
                request.setShouldCache(true);
            }
            requestQueue.add(request);
            // Removing the key on success or failure lets the next call for this pair start a
            // fresh request instead of getting a settled promise.
            deferred.always(new AlwaysCallback<T, Throwable>() {
                @Override
                public void onAlways(Promise.State state, T result, Throwable rejection) {
                    currentPromises.remove(key);
                }
            });
            rval = deferred.promise();
        }
        return rval;
    }

    /**
     * Method 1 with a url formats as POST, a space and the url; an unknown code formats as Method
     * followed by the number.
     */
    private String getUrlLogMessage(int method, String url) {
        StringBuilder rval = new StringBuilder();
        switch (method) {
            case Request.Method.GET: rval.append("GET"); break;
            case Request.Method.POST: rval.append("POST"); break;
            case Request.Method.PUT: rval.append("PUT"); break;
            case Request.Method.DELETE: rval.append("DELETE"); break;
            default: rval.append("Method "+method);
        }
        rval.append(' ');
        rval.append(url);
        return rval.toString();
    }

}

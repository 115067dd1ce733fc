/*
 * Wraps Volley HTTP calls and a caching layer behind jdeferred promises for concrete services to
 * extend. The request and multipartRequest overloads check connectivity and build a
 * CookiesGsonRequest whose listeners resolve or reject a single DeferredObject. Each request gets
 * the retry policy, preferences service and context, then goes into the shared RequestQueue. With
 * no network, the promise is rejected at once with a localized connection message. Every request
 * takes its headers from getHeaders, which subclasses may override. The getObjects, setObjects and
 * cache-clearing methods delegate to the CachedRequestService given to the constructor, and Gson
 * comes from the preferences service.
 */
package com.obvatia.android.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.obvatia.android.R;
import com.obvatia.android.activities.LoadingIndicator;
import com.obvatia.android.cache.CachedRequestService;
import com.obvatia.android.cache.PromiseRequestQueue;
import com.obvatia.android.dataloader.CookiesGsonRequest;
import com.obvatia.android.dataloader.SimpleMultipartEntity;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Base service with helpers for API calls and cached lookups.
 *
 */
public abstract class AbstractService {

    /**
     * Default policy for cached GET lookups: a 5000 ms first timeout, one retry and a backoff
     * multiplier of 6. DefaultRetryPolicy grows the timeout by timeout times multiplier, so the
     * retry waits 5000 + 5000 * 6 = 35000 ms. As a subclass of RetryPolicy below, it also refuses
     * to retry 4xx responses.
     */
    public static final class CachedRetryPolicy  extends RetryPolicy {

        public CachedRetryPolicy() {
            super(5000, 1, 6);
        }
    }

    /**
     * DefaultRetryPolicy that is also Serializable and adds a status-code check before retrying. A
     * fresh instance is the default for the request and multipartRequest overloads.
     */
    public static class RetryPolicy extends DefaultRetryPolicy implements Serializable {

        public RetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
            super(initialTimeoutMs, maxNumRetries, backoffMultiplier);
        }

        /**
         * @param timeoutMs timeout in milliseconds
         */
        public RetryPolicy(int timeoutMs) {
            // One retry with multiplier 1 doubles the timeout for the second attempt, so the 30000
            // ms default becomes 60000 ms.
            super(timeoutMs, 1, 1);
        }

        public RetryPolicy() {
            this(30000);
        }

        /**
         * Volley calls this after a failed attempt; throwing ends the retries and hands the error
         * to the request's error listener. A 404 is thrown at once. A timeout with no
         * networkResponse, or a 503, goes to DefaultRetryPolicy, which throws only once its retry
         * count is spent.
         */
        @Override
        public void retry(VolleyError error) throws VolleyError {
            // client errors (4xx) are not retried
            if (error.networkResponse != null && error.networkResponse.statusCode >= 400 && error.networkResponse.statusCode < 500)
                throw error;
            super.retry(error);
        }

        /**
         * Applies only DefaultRetryPolicy's retry counting and timeout growth, without the 4xx
         * check done in retry.
         */
        public void defaultRetry(VolleyError error) throws VolleyError {
            super.retry(error);
        }

    }

    /**
     * Passed unchanged to CachedRequestService.getWithStrategy, which decides how local cache and
     * network are combined for each constant.
     */
    public static enum Strategy {
        LOCAL_OR_REMOTE,
        LOCAL_AND_REMOTE,
        REMOTE,
        LOCAL_XOR_REMOTE,
        LOCAL,
        REFRESH,
    }

    protected final Context context;
    /**
     * Backs getObjects with a strategy and every cache read, write and clearing method below.
     */
    private CachedRequestService cachedRequestService;
    protected final RequestQueue requestQueue;
    protected final TrackingService trackingService;
    protected final PreferencesService preferencesService;
    protected final LoadingIndicator loadingIndicator;

    public AbstractService(final Context context, final RequestQueue requestQueue, final CachedRequestService cachedRequestService, final TrackingService trackingService, final PreferencesService preferencesService, final LoadingIndicator loadingIndicator) {
        this.context = context;
        this.requestQueue = requestQueue;
        this.cachedRequestService = cachedRequestService;
        this.trackingService = trackingService;
        this.preferencesService = preferencesService;
        this.loadingIndicator = loadingIndicator;
    }

    /**
     * Defaults to Strategy.REMOTE and then a new CachedRetryPolicy; expirationDate and type go to
     * the cache service unchanged.
     */
    public <T> Promise<T, Throwable, Void> getObjects(final String url, final long expirationDate, final Type type) {
        return getObjects(url, expirationDate, type, Strategy.REMOTE);
    }

    public <T> Promise<T, Throwable, Void> getObjects(final String url, final long expirationDate, final Type type, final Strategy strategy) {
        return getObjects(url, expirationDate, type, strategy, new CachedRetryPolicy());
    }

    /**
     * Builds a GET RequestParameter and hands it to the cache service, which settles the returned
     * promise according to strategy. This path does not call isNetworkAvailable itself.
     */
    public <T> Promise<T, Throwable, Void> getObjects(final String url, final long expirationDate, final Type type, final Strategy strategy, final com.android.volley.RetryPolicy retryPolicy) {
        // method 0 is GET
        final PromiseRequestQueue.RequestParameter parameter = new PromiseRequestQueue.RequestParameter(0, url, type);
        parameter.setRetryPolicy(retryPolicy);
        return cachedRequestService.getWithStrategy(strategy, parameter, expirationDate);
    }

    /**
     * Resource id of the text used to reject requests when isNetworkAvailable is false; subclasses
     * may override it to change that text.
     */
    protected int getConnectionProblemMessageId() {
        return R.string.com_obvatia_connection_problem;
    }

    /**
     * Form-parameter variant: params reach the body through Volley's getParams, with a fresh
     * RetryPolicy of 30000 ms.
     */
    public <T> Promise<T, Throwable, Void> request(final int method, final String url, final Type returnType, final Map<String, String> params) {
        return request(method, url, returnType, params, new RetryPolicy());
    }

    /**
     * Returns the deferred right away; it settles later, when Volley calls one of the listeners
     * below or when the offline branch rejects it.
     */
    public <T> Promise<T, Throwable, Void> request(final int method, final String url, final Type returnType, final Map<String, String> params, final com.android.volley.RetryPolicy retryPolicy) {
        final DeferredObject<T, Throwable, Void> deferred = new DeferredObject<T, Throwable, Void>();

        // Without an active or connecting network, nothing is queued and the promise is already
        // rejected when returned.
        if (isNetworkAvailable()) {
            final TrackingService.Timing timing = trackingService.startTiming("api", url);
            Log.d("Request start", url);
            final CookiesGsonRequest<T> request = new CookiesGsonRequest<T>(method, url, returnType, new Response.Listener<T>() {

                @Override
                public void onResponse(final T response) {
                    timing.end();
                    Log.d("Request end", url);
                    deferred.resolve(response);
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(final VolleyError error) {
                    // The pending check stops a second error callback from rejecting an already
                    // settled deferred, which jdeferred does not allow.
                    if (deferred.isPending()) {
                        timing.end();
                        Log.d("Request error", url);
                        deferred.reject(error);
                    }
                }
            }, getGson()) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // Volley's default getBody gives no body for a null or empty params map.
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Headers from the request class are passed through the service's getHeaders,
                    // so an override there applies to every request.
                    return AbstractService.this.getHeaders(super.getHeaders(), url);
                }

            };
            request.setRetryPolicy(retryPolicy);
            request.setPreferencesService(preferencesService);
            request.setContext(context);
            // only GET requests are cached
            request.setShouldCache(method == 0);
            // Adding to the queue starts the request, so every setter above must run before this
            // line.
            requestQueue.add(request);
        } else {
            if (deferred.isPending()) {
                deferred.reject(new VolleyError(context.getString(getConnectionProblemMessageId())));
            }
        }

        return deferred;
    }

    public <T> Promise<T, Throwable, Void> request(final int method, final String url, final Type returnType, final Object requestBody) {
        return request(method, url, returnType, requestBody, getGson());
    }

    public <T> Promise<T, Throwable, Void> request(final int method, final String url, final Type returnType, final Object requestBody, final Gson gson) {
        return request(method, url, returnType, requestBody, gson, new RetryPolicy());
    }

    /**
     * JSON-body variant. requestBody is serialized with the given gson each time Volley asks for
     * the body, and the same gson is handed to the request.
     */
    public <T> Promise<T, Throwable, Void> request(final int method, final String url, final Type returnType, final Object requestBody, final Gson gson, final com.android.volley.RetryPolicy retryPolicy) {
        final DeferredObject<T, Throwable, Void> deferred = new DeferredObject<T, Throwable, Void>();

        if (isNetworkAvailable()) {
            final TrackingService.Timing timing = trackingService.startTiming("api", url);
            Log.d("Request start", url);
            final CookiesGsonRequest<T> request = new CookiesGsonRequest<T>(method, url, returnType, new Response.Listener<T>() {

                @Override
                public void onResponse(final T response) {
                    timing.end();
                    Log.d("Request end", url);
                    deferred.resolve(response);
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(final VolleyError error) {
                    if (deferred.isPending()) {
                        timing.end();
                        Log.d("Request error", url);
                        deferred.reject(error);
                    }
                }
            }, gson) {

                @Override
                public String getBodyContentType() {
                    // Declared without a charset, while getBody encodes with getParamsEncoding,
                    // which Volley sets to UTF-8 by default.
                    return "application/json";
                }

                @Override
                public byte[] getBody() throws AuthFailureError {
                    try {
                        // A null requestBody serializes to the four-character text null.
                        return gson.toJson(requestBody).getBytes(getParamsEncoding());
                    } catch (final IOException e) {
                        // UnsupportedEncodingException is an IOException. It is rethrown unchecked
                        // because getBody may throw only AuthFailureError.
                        throw new RuntimeException("Exception writing to OutputStream", e);
                    }
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return AbstractService.this.getHeaders(super.getHeaders(), url);
                }
            };
            request.setRetryPolicy(retryPolicy);
            request.setPreferencesService(preferencesService);
            request.setContext(context);
            // Only GET responses (method 0) may be stored in Volley's cache.
            request.setShouldCache(method == 0);
            requestQueue.add(request);
        } else {
            if (deferred.isPending()) {
                deferred.reject(new VolleyError(context.getString(getConnectionProblemMessageId())));
            }
        }

        return deferred;
    }

    /**
     * Protected shortcut with no extra headers; extra headers are merged in getHeaders only when
     * non-null.
     */
    protected <T> Promise<T, Throwable, Void> multipartRequest(final int method, final String url, final Type returnType, final Map<String, Object> parts) {
        return multipartRequest(method, url, returnType, parts, null);
    }

    public <T> Promise<T, Throwable, Void> multipartRequest(final int method, final String url, final Type returnType, final Map<String, Object> parts, final Map<String, String> headers) {
        return multipartRequest(method, url, returnType, parts, headers, new RetryPolicy());
    }

    /**
     * Unlike request, the whole build sits inside a try. An exception while adding parts, for
     * example from a null parts map, rejects the promise instead of escaping the call.
     */
    public <T> Promise<T, Throwable, Void> multipartRequest(final int method, final String url, final Type returnType, final Map<String, Object> parts, final Map<String, String> headers, final com.android.volley.RetryPolicy retryPolicy) {
        final DeferredObject<T, Throwable, Void> deferred = new DeferredObject<T, Throwable, Void>();

        try {
            if (isNetworkAvailable()) {
                final SimpleMultipartEntity entity = new SimpleMultipartEntity();

                // Only String and File values become parts; a value of any other type, including
                // null, is skipped without notice.
                for (final Map.Entry<String, Object> entry : parts.entrySet()) {
                    final Object value = entry.getValue();
                    if (value instanceof String) {
                        entity.addPart(entry.getKey(), (String) entry.getValue());
                    } else if (value instanceof File) {
                        entity.addPart(entry.getKey(), (File) value);
                    }
                }

                final TrackingService.Timing timing = trackingService.startTiming("api", url);
                Log.d("Request start", url);
                final CookiesGsonRequest<T> request = new CookiesGsonRequest<T>(method, url, returnType, new Response.Listener<T>() {

                    @Override
                    public void onResponse(final T response) {
                        timing.end();
                        Log.d("Request end", url);
                        deferred.resolve(response);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        if (deferred.isPending()) {
                            timing.end();
                            Log.d("Request error", url);
                            deferred.reject(error);
                        }
                    }
                }, getGson()) {

                    @Override
                    public String getBodyContentType() {
                        // The entity supplies the header value, so the declared content type
                        // agrees with what writeTo emits.
                        return entity.getContentType().getValue();
                    }

                    @Override
                    public byte[] getBody() throws AuthFailureError {
                        // The entity is written into a new buffer on each call, so a retried
                        // request serializes it again.
                        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        try {
                            entity.writeTo(outputStream);
                        } catch (final IOException e) {
                            throw new RuntimeException("Exception writing to OutputStream", e);
                        }
                        return outputStream.toByteArray();
                    }

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // Copied into a new HashMap so extra headers can be added whatever map the
                        // base returns. Caller headers are added last, so they replace service
                        // headers with the same name.
                        final Map<String, String> _headers = new HashMap<String, String>(AbstractService.this.getHeaders(super.getHeaders(), url));
                        if (headers != null) {
                            _headers.putAll(headers);
                        }
                        return _headers;
                    }
                };
                request.setRetryPolicy(retryPolicy);
                request.setPreferencesService(preferencesService);
                request.setContext(context);
                request.setShouldCache(method == 0);
                requestQueue.add(request);
            } else {
                if (deferred.isPending()) {
                    deferred.reject(new VolleyError(context.getString(getConnectionProblemMessageId())));
                }
            }
        } catch (final Exception e) {
            if (deferred.isPending()) {
                deferred.reject(e);
            }
        }

        return deferred;
    }

    /**
     * Returns a promise that is already rejected, so fail callbacks attached to it run as soon as
     * they are added.
     */
    public final <T> Promise<T, Throwable, Void> reject(final Exception e) {
        final DeferredObject<T, Throwable, Void> deferred = new DeferredObject<T, Throwable, Void>();
        deferred.reject(e);
        return deferred;
    }

    /**
     * When non-null, the given map itself is changed and returned; a null map gets a fresh
     * HashMap. The three names here overwrite any existing values. For example, a default locale
     * of en_US gives Accept-Language en.
     */
    public Map<String, String> getHeaders(final Map<String, String> headers, final String parsedUrl) {
        final Map<String, String> _headers = headers != null ? headers : new HashMap<String, String>();

        _headers.put("Accept-Language", Locale.getDefault().getLanguage());
        _headers.put("Cache-Control", "no-cache, no-store, must-revalidate");
        _headers.put("Pragma", "no-cache");
        return _headers;
    }

    /**
     * Connected or still connecting counts as available, and a null active network gives false.
     * Calling getActiveNetworkInfo needs the ACCESS_NETWORK_STATE permission.
     */
    public boolean isNetworkAvailable() {
        final ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetworkInfo = connectivity.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Synchronous read from the cache service's memory cache only; no request is made, and T is
     * whatever the caller assigns it to, unchecked.
     */
    public <T> T getObjects(final String url) {
        return cachedRequestService.getFromMemoryCache(url);
    }

    /**
     * Stores the object under key in the cache service, with type passed along for its own use.
     */
    public <T> void setObjects(final String key, final T object, final Type type) {
        cachedRequestService.set(key, object, type);
    }

    /**
     * Clears the cached entry for one URL; the returned promise comes from the cache service.
     */
    public Promise<Void, Throwable, Void> removeCache(final String url) {
        return cachedRequestService.clearCache(url);
    }

    /**
     * Asks the cache service to mark one URL's entry dirty; what dirty means is decided there.
     */
    public Promise<Void, Throwable, Void> setCacheDirty(final String url) {
        return cachedRequestService.setCacheDirty(url);
    }

    /**
     * Clears every entry the cache service holds.
     */
    public Promise<Void, Throwable, Void> clearCache() {
        return cachedRequestService.clearAllCache();
    }

    /**
     * Every call without an explicit gson uses this instance, so its settings govern both request
     * serialization and response parsing.
     */
    protected Gson getGson() {
        return preferencesService.getGson();
    }

}

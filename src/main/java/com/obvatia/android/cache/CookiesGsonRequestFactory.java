/*
 * Builds Volley requests that parse responses with Gson into a given Type and wraps the caller's
 * listeners with debug logging, API timing and a loading indicator. The public overloads choose
 * the Gson instance: the parameter's own if it is set, otherwise the one from PreferencesService.
 * Both then delegate to the private build, which also attaches the retry policy, the context and
 * the preferences service. Every outgoing request carries a language header and no-cache headers.
 */
package com.obvatia.android.cache;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obvatia.android.activities.LoadingIndicator;
import com.obvatia.android.dataloader.CookiesGsonRequest;
import com.obvatia.android.services.AbstractService;
import com.obvatia.android.services.PreferencesService;
import com.obvatia.android.services.TrackingService;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CookiesGsonRequestFactory implements RequestFactory {

    private static final String TAG = "RequestFactory";

    private Context context;
    private TrackingService trackingService;
    private PreferencesService preferencesService;
    private LoadingIndicator loadingIndicator;

    public CookiesGsonRequestFactory(Context context, TrackingService trackingService, PreferencesService preferencesService, LoadingIndicator loadingIndicator) {
        this.context = context;
        this.trackingService = trackingService;
        this.preferencesService = preferencesService;
        this.loadingIndicator = loadingIndicator;
    }

    @Override
    public <T> Request<T> build(PromiseRequestQueue.RequestParameter parameter, Response.Listener<T> responseListener, Response.ErrorListener errorListener) {
        Gson gson = parameter.getGson();
        // A Gson set on the parameter overrides the one from the preferences.
        if (gson == null) gson = preferencesService.getGson();
        return build(parameter.getMethod(), parameter.getUrl(), parameter.getType(), gson, responseListener, errorListener);
    }

    public <T> Request<T> build(int method, final String url, Type type, final Response.Listener<T> responseListener, final Response.ErrorListener errorListener) {
        return build(method, url, type, preferencesService.getGson(), responseListener, errorListener);
    }

    /**
     * The loading indicator and the timing start when the request object is built, not when the
     * queue sends it; each is ended in the response listener or the error listener below, so start
     * and stop pair up one to one.
     */
    private <T> Request<T> build(int method, final String url, Type type, Gson gson, final Response.Listener<T> responseListener, final Response.ErrorListener errorListener) {
        loadingIndicator.startProgress(false);
        Log.d(TAG, "Request start: " + url);
        final TrackingService.Timing timing = trackingService.startTiming("api", url);
        CookiesGsonRequest<T> request = new CookiesGsonRequest<T>(method, url, type, new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                timing.end();
                Log.d(TAG, "Request end: " + url);
                try {
                    // stopProgress is in finally so the indicator stops even when the caller's
                    // listener throws.
                    responseListener.onResponse(response);
                } finally {
                    loadingIndicator.stopProgress(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "Request error: " + url, error);
                timing.end();
                try {
                    errorListener.onErrorResponse(error);
                } finally {
                    loadingIndicator.stopProgress(false);
                }
            }
        }, gson) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The superclass headers come first, and getHeadersForUrl adds or overwrites its
                // own entries on top of them.
                Map<String, String> headersForUrl = getHeadersForUrl(super.getHeaders(), url);
                return headersForUrl;
            }
        };
        request.setRetryPolicy(new AbstractService.CachedRetryPolicy());
        request.setContext(context);
        request.setPreferencesService(preferencesService);
        return request;
    }

    /**
     * Adds to the given map in place and creates a HashMap only when the map is null, so a
     * non-null map must accept put; existing values for these three names are overwritten. The
     * values do not vary with url, and with a French default locale Accept-Language is sent as fr.
     */
    public Map<String, String> getHeadersForUrl(Map<String, String> headers, String url) {
        if (headers == null) headers = new HashMap<>();
        headers.put("Accept-Language", Locale.getDefault().getLanguage());
        headers.put("Cache-Control", "no-cache, no-store, must-revalidate");
        headers.put("Pragma", "no-cache");
        return headers;
    }

}

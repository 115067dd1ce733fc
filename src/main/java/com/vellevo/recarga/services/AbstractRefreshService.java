package com.vellevo.recarga.services;

import android.content.Context;

import javax.inject.Inject;

import com.android.volley.RequestQueue;
import com.google.gson.Gson;
import com.obvatia.android.activities.UiLifecycleHelper;
import com.obvatia.android.cache.CachedRequestService;
import com.obvatia.android.services.AbstractService;
import com.obvatia.android.services.RequestHeadersInjector;

import java.lang.reflect.Type;
import java.util.Map;

import org.jdeferred.Promise;

/**
 * Base of the app's API services. Requests sent without an explicit retry policy use a
 * RefreshTokenPolicy, so an expired access token is refreshed once and the request retried. The
 * services used by that policy are injected into these fields after construction.
 */
public abstract class AbstractRefreshService extends AbstractService {

    protected final Context context;
    protected final PreferencesService preferencesService;
    protected final TrackingService trackingService;

    @Inject
    AuthenticationService authenticationService;

    @Inject
    ErrorService errorService;

    @Inject
    RequestHeadersInjector requestHeadersInjector;

    public AbstractRefreshService(Context context, RequestQueue requestQueue, CachedRequestService cachedRequestService,
                                  TrackingService trackingService, PreferencesService preferencesService,
                                  UiLifecycleHelper uiLifecycleHelper) {
        super(context, requestQueue, cachedRequestService, trackingService, preferencesService, uiLifecycleHelper);
        this.context = context;
        this.preferencesService = preferencesService;
        this.trackingService = trackingService;
    }

    /**
     * Requests to the app's servers also carry what the app's header injector adds (its tokens).
     */
    @Override
    public Map<String, String> getHeaders(Map<String, String> headers, String parsedUrl) {
        Map<String, String> result = super.getHeaders(headers, parsedUrl);
        if (requestHeadersInjector != null) requestHeadersInjector.addHeadersForUrl(result, parsedUrl);
        return result;
    }

    /**
     * Falls back to the plain policy until the services are injected.
     */
    protected com.android.volley.RetryPolicy getRetryPolicy() {
        if (authenticationService == null || errorService == null) {
            return new RetryPolicy();
        }
        return new RefreshTokenPolicy(preferencesService, authenticationService, errorService);
    }

    /**
     * Lookups keep the cached-lookup timeouts and also refresh an expired access token.
     */
    @Override
    public <T> Promise<T, Throwable, Void> getObjects(String url, long expirationDate, Type type, Strategy strategy) {
        if (authenticationService == null || errorService == null) {
            return super.getObjects(url, expirationDate, type, strategy);
        }
        return getObjects(url, expirationDate, type, strategy, new RefreshTokenPolicy(5000, 1, 6, preferencesService, authenticationService, errorService));
    }

    @Override
    public <T> Promise<T, Throwable, Void> request(int method, String url, Type returnType, Map<String, String> params) {
        return request(method, url, returnType, params, getRetryPolicy());
    }

    @Override
    public <T> Promise<T, Throwable, Void> request(int method, String url, Type returnType, Object requestBody, Gson gson) {
        return request(method, url, returnType, requestBody, gson, getRetryPolicy());
    }

    @Override
    public <T> Promise<T, Throwable, Void> multipartRequest(int method, String url, Type returnType, Map<String, Object> parts, Map<String, String> headers) {
        return multipartRequest(method, url, returnType, parts, headers, getRetryPolicy());
    }
}

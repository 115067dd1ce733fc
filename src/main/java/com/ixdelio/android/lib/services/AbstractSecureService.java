/*
 * Base for services whose requests carry the user's bearer token while logged in. It builds on
 * AbstractService's headers and asks the router for the base API URL with the secure flag set to
 * true for the current country.
 */
package com.ixdelio.android.lib.services;

import android.content.Context;

import javax.inject.Inject;

import com.android.volley.RequestQueue;
import com.obvatia.android.activities.UiLifecycleHelper;
import com.obvatia.android.cache.CachedRequestService;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

public abstract class AbstractSecureService extends AbstractService {

    /**
     * Gson Type for Void, shared with subclasses.
     */
    protected static final Type VOID_TYPE = new TypeToken<Void>() {}.getType();

    @Inject
    AuthenticationService authenticationService;

    public AbstractSecureService(Context context, RequestQueue requestQueue, CachedRequestService cachedRequestService,
            TrackingService trackingService, PreferencesService preferencesService, UiLifecycleHelper uiLifecycleHelper) {
        super(context, requestQueue, cachedRequestService, trackingService, preferencesService, uiLifecycleHelper);
    }

    @Override
    public Map<String, String> getHeaders(Map<String, String> headers, String url) {
        // The superclass headers are built first, so Authorization is added on top of the client
        // credentials and any per-URL headers. The token is sent only while isLogged returns true.
        headers = super.getHeaders(headers, url);
        if (authenticationService.isLogged()) {
            headers.put("Authorization", "Bearer " + preferencesService.getAccessToken());
        }

        return headers;
    }

    @Override
    protected String getBaseApiUrl() {
        return apiRouter.getBaseApiUrl(true, preferencesService.getCurrentCountry().getCode());
    }

}

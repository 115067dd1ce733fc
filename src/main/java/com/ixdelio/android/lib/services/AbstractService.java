/*
 * Base class for the API services. It adds client credentials and URL-specific headers to each
 * request's headers, and it builds the non-secure base API URL for the user's current country.
 * Both rely on fields filled by member injection, not by the constructor.
 */
package com.ixdelio.android.lib.services;

import android.content.Context;

import javax.inject.Inject;
import javax.inject.Named;

import com.android.volley.RequestQueue;
import com.obvatia.android.activities.UiLifecycleHelper;
import com.obvatia.android.cache.CachedRequestService;
import com.obvatia.android.services.RequestHeadersInjector;

import java.util.Map;

public abstract class AbstractService extends com.obvatia.android.services.AbstractService {

    @Inject
    @Named("clientId")
    String clientId;

    @Inject
    @Named("clientSecret")
    String clientSecret;

    @Inject
    protected PreferencesService preferencesService;

    @Inject
    ApiRouter apiRouter;

    @Inject
    RequestHeadersInjector requestHeadersInjector;

    public AbstractService(Context context, RequestQueue requestQueue, CachedRequestService cachedRequestService,
            TrackingService trackingService, PreferencesService preferencesService, UiLifecycleHelper uiLifecycleHelper) {
        super(context, requestQueue, cachedRequestService, trackingService, preferencesService, uiLifecycleHelper);
    }

    @Override
    public Map<String, String> getHeaders(Map<String, String> headers, String url) {
        // The map returned by super is the one that is extended and returned. Client id and secret
        // go in first, then the injector may add headers chosen for this url.
        headers = super.getHeaders(headers, url);
        headers.put("x-client-id", clientId);
        headers.put("x-client-secret", clientSecret);

        requestHeadersInjector.addHeadersForUrl(headers, url);
        return headers;
    }

    protected String getBaseApiUrl() {
        // Reads the injected preferencesService field, not the constructor argument, so it depends
        // on member injection having run.
        return apiRouter.getBaseApiUrl(false, preferencesService.getCurrentCountry().getCode());
    }
}

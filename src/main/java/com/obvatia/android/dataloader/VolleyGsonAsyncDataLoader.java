/*
 * Builds the request for each key as a cookie-aware Gson request parsed into the configured type,
 * with the URL, method and extra headers supplied per key by subclasses. Headers are merged in
 * order: the request's own first, then getHeaders(key), then whatever the injector adds for the
 * URL, so later sources overwrite earlier entries with the same name.
 */
package com.obvatia.android.dataloader;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.obvatia.android.services.AbstractService;
import com.obvatia.android.services.PreferencesService;
import com.obvatia.android.services.RequestHeadersInjector;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public abstract class VolleyGsonAsyncDataLoader<K, T, ST> extends VolleyAsyncDataLoader<K, T, ST> {

	private Type type;
	protected Context context;
    protected PreferencesService preferencesService;
	protected RequestHeadersInjector requestHeadersInjector;

	public VolleyGsonAsyncDataLoader(RequestQueue queue, Type type, Context context, PreferencesService preferencesService, RequestHeadersInjector requestHeadersInjector) {
		super(queue);
		this.type = type;
		this.context = context;
        this.preferencesService = preferencesService;
		this.requestHeadersInjector = requestHeadersInjector;
	}

	@Override
	public GsonRequest<ST> getRequest(final K key, Response.Listener<ST> listener, Response.ErrorListener errorListener) {
		final String url = getUrl(key);
		CookiesGsonRequest<ST> request = new CookiesGsonRequest<ST>(getMethod(key), url, type, listener, errorListener) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = super.getHeaders();
				headers.putAll(VolleyGsonAsyncDataLoader.this.getHeaders(key));
				requestHeadersInjector.addHeadersForUrl(headers, url);
				return headers;
			};
		};
		// Every request gets the shared retry policy, the preferences service and the context
		// before it is returned for queuing.
		request.setRetryPolicy(new AbstractService.RetryPolicy());
        request.setPreferencesService(preferencesService);
        request.setContext(context);
		return request;
	}

	/**
	 * Subclasses override this to use another Volley method code; 0 is GET.
	 */
	protected int getMethod(K key) {
		// GET
		return 0;
	}

    /**
     * Returns a fresh empty map by default; getRequest copies its entries into the outgoing
     * headers.
     */
    public Map<String, String> getHeaders(K key) {
        return new HashMap<>();
    }

	public abstract String getUrl(K key);
}

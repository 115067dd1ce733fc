/*
 * A Gson request that keeps a cookie session through a PreferencesService. Each response's
 * Set-Cookie value and headers go to the service before the body is parsed. Each outgoing request
 * gets a Cookie header that joins any cookie already present with the one the service supplies.
 * preferencesService must be set before the request is sent or parsed, because both paths call it
 * without a null check.
 */
package com.obvatia.android.dataloader;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.obvatia.android.services.PreferencesService;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CookiesGsonRequest<R> extends ContextGsonRequest<R> {

	private static final String COOKIE_KEY = "Cookie";
	private static final String SET_COOKIE_KEY = "Set-Cookie";

	protected PreferencesService preferencesService;

	
	public CookiesGsonRequest(int method, String url, Type type, Response.Listener<R> listener, Response.ErrorListener errorListener) {
		super(method, url, type, listener, errorListener);
	}

	public CookiesGsonRequest(int method, String url, Type type, Response.Listener<R> listener, Response.ErrorListener errorListener, Gson gson) {
		super(method, url, type, listener, errorListener, gson);
	}

	@Override
	protected Response<R> parseNetworkResponse(NetworkResponse response) {
		setCookies(response.headers);
		preferencesService.setFromHeaders(response.headers);
		return super.parseNetworkResponse(response);
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> headers = super.getHeaders();
		if (headers == null || headers.equals(Collections.emptyMap())) {
			headers = new HashMap<String, String>();
		}
		getCookies(headers);

		return headers;
	}

	/**
	 * Stores the cookie against this request's URL. A response without a Set-Cookie entry leaves
	 * the stored cookies unchanged.
	 */
	protected void setCookies(Map<String, String> headers) {
		if (headers.containsKey(SET_COOKIE_KEY)) {
			String cookie = headers.get(SET_COOKIE_KEY);
			preferencesService.setFromCookies(getUrl(), cookie);
		}
	}

	/**
	 * Builds the Cookie value in place on the given map. For example, an existing "a=1" and a
	 * service cookie "b=2" give "a=1; b=2". With neither, no Cookie header is added.
	 */
	protected void getCookies(Map<String, String> headers) {
		StringBuilder cookie = new StringBuilder();

		if (headers.containsKey(COOKIE_KEY)) {
			cookie.append(headers.get(COOKIE_KEY));
		}

		String manualCookie = preferencesService.getToCookies();
		if (manualCookie != null) {
			if (cookie.length() > 0)
				cookie.append("; ");

			cookie.append(manualCookie);
		}

		if (cookie.length() > 0)
			headers.put(COOKIE_KEY, cookie.toString());
	}

	public PreferencesService getPreferencesService() {
		return preferencesService;
	}

	public void setPreferencesService(PreferencesService preferencesService) {
		this.preferencesService = preferencesService;
	}
	
}

/*
 * Adds cookie handling on top of OfflineGsonRequest. The Set-Cookie value from each response is
 * stored through PreferencesService before the parent parses it. Outgoing requests carry any
 * existing Cookie header merged with the service's cookie. Only the Set-Cookie value is passed on;
 * other response headers are not forwarded to the service. The service must be set before the
 * request runs.
 */
package com.obvatia.android.dataloader;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.obvatia.android.services.PreferencesService;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CookiesOfflineGsonRequest<R> extends OfflineGsonRequest<R> {

	private static final String COOKIE_KEY = "Cookie";
	private static final String SET_COOKIE_KEY = "Set-Cookie";

	protected PreferencesService preferencesService;

	
	public CookiesOfflineGsonRequest(int method, String url, Type type, Response.Listener<R> listener, Response.ErrorListener errorListener) {
		super(method, url, type, listener, errorListener);
	}
	
	@Override
	protected Response<R> parseNetworkResponse(NetworkResponse response) {
		setCookies(response.headers);
		return super.parseNetworkResponse(response);
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> headers = super.getHeaders();
		// The parent may return null or an empty map that cannot be written to, so a fresh HashMap
		// takes its place.
		if (headers == null || headers.equals(Collections.emptyMap())) {
			headers = new HashMap<String, String>();
		}
		getCookies(headers);

		return headers;
	}

	protected void setCookies(Map<String, String> headers) {
		if (headers.containsKey(SET_COOKIE_KEY)) {
			String cookie = headers.get(SET_COOKIE_KEY);
			preferencesService.setFromCookies(getUrl(), cookie);
		}
	}

	protected void getCookies(Map<String, String> headers) {
		StringBuilder cookie = new StringBuilder();

		if (headers.containsKey(COOKIE_KEY)) {
			cookie.append(headers.get(COOKIE_KEY));
		}

		String manualCookie = preferencesService.getToCookies();
		if (manualCookie != null) {
			// The separator goes only between two parts, so a lone service cookie is sent without
			// a leading "; ".
			if (cookie.length() > 0)
				cookie.append("; ");

			cookie.append(manualCookie);
		}

		if (cookie.length() > 0)
			headers.put(COOKIE_KEY, cookie.toString());
	}

	public void setPreferencesService(PreferencesService preferencesService) {
		this.preferencesService = preferencesService;
	}
	
}

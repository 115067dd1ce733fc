/*
 * Adds auth and client headers to outgoing requests according to the target URL. URLs under the
 * base URI receive a Bearer token plus user, client id and app version headers. URLs that only
 * match a listed access-token prefix get the token in a custom header instead. Matching is a plain
 * string prefix check.
 */
package com.vellevo.recarga.services;

import com.obvatia.android.services.RequestHeadersInjector;

import java.util.Map;

public class RecargaRequestHeadersInjector extends RequestHeadersInjector {
	private PreferencesService preferencesService;
	private String baseUri;
	private String[] accessTokenUrls;

	public RecargaRequestHeadersInjector(PreferencesService preferencesService, String baseUri, String[] accessTokenUrls) {
		super();
		this.preferencesService = preferencesService;
		this.baseUri = baseUri;
		this.accessTokenUrls = accessTokenUrls;
	}

	@Override
	public void addHeadersForUrl(Map<String, String> headers, String url) {
		String accessToken = preferencesService.getAccessToken();
		// No token header at all is added when the token is null or the URL matches neither the
		// base URI nor any listed prefix.
		if (accessToken != null && shouldAddAccessToken(url)) {
			if (isAppUrl(url)) {
				headers.put("Authorization", "Bearer " + accessToken);
			} else {
				headers.put("x-recargapay-auth", accessToken);
			}
		}

		if (isAppUrl(url)) {
			// The user header is skipped when there is no user id, but the client id and version
			// headers are added for every app URL.
			if (preferencesService.getUserId() != null) {
				headers.put("x-user", preferencesService.getUserId());
			}
			headers.put("x-client-id", "YOUR_CLIENT_ID");
			headers.put("x-app-version", String.valueOf(preferencesService.getVersionCode()));

		}

	}

	private boolean shouldAddAccessToken(String url) {
		return isAppUrl(url) || isAccessTokenUrl(url);
	}

	private boolean isAppUrl(String url) {
		return url.startsWith(baseUri);
	}

	private boolean isAccessTokenUrl(String url) {
		boolean result = false;
		// Returns true on the first matching prefix; an empty array means no URL qualifies.
		for (String accessTokenUrl : accessTokenUrls) {
			if (url.startsWith(accessTokenUrl)) {
				result = true;
				break;
			}
		}
		return result;
	}
}

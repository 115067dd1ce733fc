package com.obvatia.android.services;

import java.util.Map;

/**
 * Adds the headers that a request to the given URL must carry. This one adds none; an app
 * overrides it with its own credentials.
 */
public class RequestHeadersInjector {
    public void addHeadersForUrl(Map<String, String> headers, String url) {
    }
}

/*
 * Adds an offline fallback to a Gson request. When the network call fails, deliverError looks for
 * replacement bytes and, if they parse, delivers them as a normal result.
 * getOfflineNetworkResponse supplies those bytes: it reads file URLs directly, and for other URLs
 * it tries the queue's cache entry for this request, then an asset chosen by a URL regex.
 * Successful network parses go through getOfflineRespose, which gives the response a cache entry
 * with a later soft expiry. The cache lookup needs the queue kept by setRequestQueue, and the
 * error and asset paths report through trackingService.
 */
package com.obvatia.android.dataloader;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obvatia.android.services.TrackingService;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OfflineGsonRequest<R> extends ContextGsonRequest<R> {
    private RequestQueue requestQueue;
    protected TrackingService trackingService;
    /**
     * Decides whether deliverError tries offline data before reporting a failure.
     */
    protected boolean readOffline = true;
    /**
     * When false, parseNetworkResponse returns the parent's parsed response untouched.
     */
    protected boolean writeOffline = true;
    protected boolean readOfflineFirst = false;
    protected boolean readOfflineOnly = false;
    /**
     * Used together with assetUriRegularReplacement to map a request URL to an asset path; if
     * either is null, no asset fallback happens.
     */
    protected Pattern assetUriRegularExpression;
    protected String assetUriRegularReplacement;

    public OfflineGsonRequest(int method, String url, Type type, Response.Listener<R> listener, Response.ErrorListener errorListener) {
        super(method, url, type, listener, errorListener);
    }

    @Override
    protected Response<R> parseNetworkResponse(NetworkResponse networkResponse) {
        Response<R> response = super.parseNetworkResponse(networkResponse);
        // Only successful parses are adjusted, since a failed parse has no result to store.
        if(response.isSuccess() && writeOffline) {
            response = getOfflineRespose(response, networkResponse);
        }
        return response;
    }

    /**
     * Data read offline carries the X-OfflineRequest header, and its entry is removed so it is not
     * written back. Network data gets an Cache.Entry built from body, ETag, Date and headers if the
     * parse gave none, then a later expiry.
     */
    private Response<R> getOfflineRespose(Response<R> response, NetworkResponse networkResponse) {
        // Responses without the X-OfflineRequest marker, which getOfflineNetworkResponse sets, are
        // treated as network data and kept for later offline use.
        if(!networkResponse.headers.containsKey("X-OfflineRequest")) {
            // An entry is built only when the parent parse supplied none; serverDate stays 0
            // without a Date header, and etag may be null.
            if(response.cacheEntry == null) {
                long serverDate = 0;
                String dateHeader = networkResponse.headers.get("Date");
                if (dateHeader != null) {
                    serverDate = HttpHeaderParser.parseDateAsEpoch(dateHeader);
                }
                String etag = networkResponse.headers.get("ETag");

                Cache.Entry entry = new Cache.Entry();
                entry.data = networkResponse.data;
                entry.etag = etag;
                entry.serverDate = serverDate;
                entry.responseHeaders = networkResponse.headers;

                // Response fields cannot be reassigned here, so the same result is wrapped again
                // with the new entry.
                response = Response.success(response.result, entry);
            }

            // Only softTtl is moved, to the current time plus a fixed offset in milliseconds; ttl
            // keeps whatever value the entry had.
            long newExpirationDate = System.currentTimeMillis() + 1471228928L;
            response.cacheEntry.softTtl = newExpirationDate;
        } else {
            if(response.cacheEntry != null) {
                // With no cache entry, Volley's dispatcher has nothing to write, so offline data
                // is not stored back into the cache.
                response = Response.success(response.result, null);
            }
        }
        return response;
    }

    @Override
    public void deliverError(VolleyError error) {
        // With readOffline false, the original error goes straight to the parent.
        if(readOffline) {
            try {
                // Null means no file, cache entry or asset data was found, so the original error
                // is delivered below.
                NetworkResponse networkResponse = getOfflineNetworkResponse(true);
                if(networkResponse != null) {
                    Response<R> response = super.parseNetworkResponse(networkResponse);
                    if(response.isSuccess()) {
                        deliverResponse(response.result);
                        return;
                    } else {
                        // A failed parse of offline data is only logged, and control falls through
                        // to deliver the original network error.
                        trackingService.error("OfflineGsonRequest", response.error);
                    }
                }
            } catch (VolleyError e) {
                // This error can only come from readOfflineFile on a file URL, and it replaces the
                // original network error.
                super.deliverError(e);
                return;
            }
        }
        super.deliverError(error);
    }

    /**
     * File URLs are read whatever the flag says, while other URLs yield null when it is false.
     * Cache hits keep their stored headers, and other data gets a JSON Content-Type. Every
     * non-null result carries X-OfflineRequest: true.
     */
    protected NetworkResponse getOfflineNetworkResponse(boolean readOffline) throws VolleyError {
        byte[] data = null;
        Map<String, String> responseHeaders = null;
        if (getUrl().startsWith("file")) {
            data = readOfflineFile(getUrl());
        } else {
            if(readOffline) {
                // getCacheKey is the same key Volley's dispatcher uses when it stores a response,
                // so this finds what an earlier network success wrote.
                Cache.Entry entry = requestQueue.getCache().get(getCacheKey());
                if (entry != null) {
                    data = entry.data;
                    responseHeaders = entry.responseHeaders;
                } else {
                    // Cache-Miss or expired.
                    data = readOffline();
                }
            }
        }
        NetworkResponse networkResponse = null;
        if(data != null) {
            if(responseHeaders == null || responseHeaders.isEmpty()){
                responseHeaders = new HashMap<String, String>();
                responseHeaders.put("Content-Type", "application/json; charset=UTF-8");
            }
            responseHeaders.put("X-OfflineRequest", "true");
            networkResponse = new NetworkResponse(data, responseHeaders);
        }
        return networkResponse;
    }

    protected InputStream getAssetInputStream() throws IOException {
        // Both the pattern and the replacement must be configured, or the asset fallback is off.
        if(assetUriRegularExpression == null || assetUriRegularReplacement == null) {
            return null;
        }
        Matcher matcher = assetUriRegularExpression.matcher(getUrl());
        if(matcher.matches()) {
            String assetPath = matcher.replaceAll(assetUriRegularReplacement);
            InputStream is = context.getAssets().open(assetPath);
            return is;
        }
        return null;
    }

    protected byte[] readOffline() {
        try {
            InputStream in = getAssetInputStream();
            if (in != null) {
                byte[] bytes;
                try {
                    bytes = readBytes(in);
                } finally {
                    in.close();
                }
                return bytes;
            }
        } catch (Exception e) {
            // Any failure, including a missing asset, is logged and turned into null, so
            // deliverError falls back to the original error.
            trackingService.error("OfflineGsonRequest", e);
        }
        return null;
    }

    protected byte[] readOfflineFile(String uri) throws VolleyError {
        try {
            InputStream in;
            if(uri.startsWith("file:///android_asset/")) {
                in = context.getAssets().open(uri.substring(22));
            } else {
                // Other file URLs are opened through their path component only.
                Uri oUri = Uri.parse(uri);
                in = new FileInputStream(oUri.getPath());
            }
            byte[] bytes;
            try {
                bytes = readBytes(in);
            } finally {
                in.close();
            }
            return bytes;
        } catch (IOException e) {
            // IOExceptions are wrapped so that deliverError can deliver them as the request's
            // error.
            VolleyError volleyError = new VolleyError(e);
            throw volleyError;
        }
    }

    /**
     * Reads until read returns -1, in chunks of up to 65535 bytes. The stream is left open for the
     * caller to close, and an empty stream yields an empty array.
     */
    public static byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024 * 64 - 1;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        byteBuffer.flush();
        return byteBuffer.toByteArray();
    }

    public void setTrackingService(TrackingService trackingService) {
        this.trackingService = trackingService;
    }

    @Override
    public Request<?> setRequestQueue(RequestQueue requestQueue) {
        // Volley calls this when the request is added to a queue; keeping the queue lets
        // getOfflineNetworkResponse reach its cache.
        super.setRequestQueue(requestQueue);
        this.requestQueue = requestQueue;
        return this;
    }

    public void setReadOffline(boolean readOffline) { this.readOffline = readOffline; }

}

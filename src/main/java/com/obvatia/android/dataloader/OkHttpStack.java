/*
 * Adapts Volley's HttpStack to OkHttp. performRequest copies a Volley request's URL, merged
 * headers, method and body into an OkHttp request, runs it synchronously on the calling thread,
 * and wraps the reply as an Apache HttpResponse for Volley's network layer. One client is built
 * per stack with the chosen redirect policy, and each request derives a client from it that
 * carries that request's own timeout.
 */
package com.obvatia.android.dataloader;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpStack;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A Volley HttpStack that sends requests through OkHttp.
 */
public class OkHttpStack implements HttpStack {
    private final OkHttpClient client;

    public OkHttpStack() {
        this(true);
    }

    /**
     * @param followRedirects false to get a redirect's own response (and its Location header)
     */
    public OkHttpStack(boolean followRedirects) {
        client = new OkHttpClient.Builder()
                .followRedirects(followRedirects)
                .followSslRedirects(followRedirects)
                .build();
    }

    @Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
        int timeoutMs = request.getTimeoutMs();
        // newBuilder shares the base client's connection pool and dispatcher, so per-request
        // timeouts open no new pools; a Volley timeout of e.g. 2500 ms bounds connect, read and
        // write separately, not the whole call.
        OkHttpClient requestClient = client.newBuilder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();

        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());
        // Copied into a new map so the request's own map is left untouched; additionalHeaders go
        // in last and win on a shared name, and header() sets one value per name.
        Map<String, String> headers = new HashMap<String, String>(request.getHeaders());
        headers.putAll(additionalHeaders);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        setMethodAndBody(builder, request);

        // execute blocks until the response headers arrive and throws IOException on network
        // failure or timeout.
        Response response = requestClient.newCall(builder.build()).execute();
        // The status line always says HTTP/1.1, whatever protocol was negotiated; only the code
        // and message come from the reply.
        BasicHttpResponse httpResponse = new BasicHttpResponse(new BasicStatusLine(
                new ProtocolVersion("HTTP", 1, 1), response.code(), response.message()));
        ResponseBody body = response.body();
        BasicHttpEntity entity = new BasicHttpEntity();
        // bytes() reads the whole body into memory and closes it, so the entity stays readable
        // after this method returns; a missing body becomes zero bytes with length 0.
        byte[] bytes = body != null ? body.bytes() : new byte[0];
        entity.setContent(new java.io.ByteArrayInputStream(bytes));
        entity.setContentLength(bytes.length);
        String contentType = response.header("Content-Type");
        if (contentType != null) {
            entity.setContentType(contentType);
        }
        httpResponse.setEntity(entity);
        // Each value of a repeated header is added on its own, so two Set-Cookie lines stay two
        // headers.
        for (String name : response.headers().names()) {
            for (String value : response.headers(name)) {
                httpResponse.addHeader(name, value);
            }
        }
        return httpResponse;
    }

    private static void setMethodAndBody(okhttp3.Request.Builder builder, Request<?> request) throws AuthFailureError {
        switch (request.getMethod()) {
            // The legacy method becomes a POST only when getPostBody returns bytes; otherwise
            // nothing is set and the builder's default GET is used.
            case Request.Method.DEPRECATED_GET_OR_POST:
                byte[] postBody = request.getPostBody();
                if (postBody != null) {
                    builder.post(RequestBody.create(MediaType.parse(request.getPostBodyContentType()), postBody));
                }
                break;
            case Request.Method.GET:
                builder.get();
                break;
            case Request.Method.DELETE:
                // DELETE, POST, PUT and PATCH always carry a body built by body(), which may be
                // empty.
                builder.delete(body(request));
                break;
            case Request.Method.POST:
                builder.post(body(request));
                break;
            case Request.Method.PUT:
                builder.put(body(request));
                break;
            case Request.Method.HEAD:
                builder.head();
                break;
            case Request.Method.PATCH:
                builder.patch(body(request));
                break;
            default:
                // Remaining method codes are sent with no body under the name that methodName
                // gives.
                builder.method(methodName(request.getMethod()), null);
        }
    }

    /**
     * OPTIONS maps to its own name and every other code to TRACE.
     */
    private static String methodName(int method) {
        return method == Request.Method.OPTIONS ? "OPTIONS" : "TRACE";
    }

    /**
     * A null body becomes zero bytes, since OkHttp rejects a null body for POST, PUT and PATCH;
     * the media type comes from getBodyContentType.
     */
    private static RequestBody body(Request<?> request) throws AuthFailureError {
        byte[] body = request.getBody();
        return RequestBody.create(MediaType.parse(request.getBodyContentType()), body != null ? body : new byte[0]);
    }
}

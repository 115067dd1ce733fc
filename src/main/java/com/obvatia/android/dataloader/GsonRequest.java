/*
 * A Volley request that turns a response body into an object of a given Type with Gson. Parsing
 * reads the body, inflates it when Content-Encoding is gzip, decodes it with the header charset
 * and hands the text to Gson. Any failure becomes a ParseError, except that an unparsable empty
 * body counts as a null result. For not-modified responses, the headers are first merged with the
 * cache entry. Successful results carry cache headers parsed from the response.
 */
package com.obvatia.android.dataloader;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.zip.GZIPInputStream;

public class GsonRequest<T> extends Request<T> {

	private final Response.Listener<T> listener;
	
	/**
	 * Shared by every request built without an explicit Gson.
	 */
	private static final Gson DEFAULT_GSON;
	private Gson gson;
	
    private final Type type;

    static {
        GsonBuilder builder = new GsonBuilder();
        // Dates are expected as year-month-day, a literal T, the time, then a zone.
        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:sszzz");
        DEFAULT_GSON = builder.create();
    }

    public GsonRequest(int method, String url, Type type, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(method, url, type, listener, errorListener, DEFAULT_GSON);
    }

    public GsonRequest(int method, String url, Type type, Response.Listener<T> listener, Response.ErrorListener errorListener, Gson gson) {
        super(method, url, errorListener);
        this.gson = gson;
        this.type = type;
        this.listener = listener;
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> r;
        String json = null;
        try {        	
			// On a not-modified response, merge the response headers with
			// those of the cache entry in both directions.
			if (response.notModified) {
				// Response headers are copied into the cache entry first, and the combined set is
				// then copied back. Both end up with the union, and for a key present in both, the
				// fresh response's value wins.
				if (getCacheEntry() != null && getCacheEntry().responseHeaders != null) {
					for (String key : response.headers.keySet())
						getCacheEntry().responseHeaders.put(key, response.headers.get(key));
					for (String key : getCacheEntry().responseHeaders.keySet())
						response.headers.put(key, getCacheEntry().responseHeaders.get(key));
				}
			}
        	
            json = getJsonFromResponse(response);
            r = Response.success(gson.fromJson(json, type), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            r = Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
        	// A syntax error on real text is a failure, but for empty text the request succeeds
        	// with a null result.
        	if (json != null && !json.equals(""))
        		r = Response.error(new ParseError(e));
        	else
        		r = Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
        } catch (IOException e) {
        	r = Response.error(new ParseError(e));
        } catch (Throwable e) {
        	r = Response.error(new ParseError(e));
        }
        
        return r;
    }
    
    /**
     * Public, so callers can decode a raw response the same way. The charset comes from the
     * Content-Type header, with Volley's default when none is named.
     */
    public static String getJsonFromResponse(NetworkResponse response) throws IOException {
		byte[] data = response.data;
		if (isGzipped(response)) {
			data = decompress(response.data);
		}

		String json = new String(data, HttpHeaderParser.parseCharset(response.headers));
		return json;
    }

    /**
     * Reads the gzip stream one byte at a time until end of stream and collects every byte.
     */
    private static byte[] decompress(byte[] compressed) throws IOException {
        ByteArrayInputStream is = new ByteArrayInputStream(compressed, 0, compressed.length);
        GZIPInputStream gis = new GZIPInputStream(is);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int i = 0;
        while (i != -1) {
	        i = gis.read();
	        if (i != -1)
	        	baos.write(i);
        }
        gis.close();
        baos.close();
        return baos.toByteArray();
    }

    /**
     * The header name and value are both compared ignoring case, so "Content-Encoding: GZIP" also
     * counts.
     */
    private static boolean isGzipped(NetworkResponse response) {
        for (String key : response.headers.keySet()) {
            if (key.equalsIgnoreCase("content-encoding")) {
                if (response.headers.get(key).equalsIgnoreCase("gzip")) {
                    return true;
                }
            }
        }
        return false;
    }

	public void setGson(Gson gson) {
		this.gson = gson;
	}
}

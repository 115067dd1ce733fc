package com.obvatia.android.dataloader;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.g;
import com.android.volley.i;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.e;
import com.google.gson.f;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.zip.GZIPInputStream;

public class GsonRequest<T> extends Request<T> {

	private final i.b_2<T> listener;
	
	private static final e DEFAULT_GSON;
	private e gson;
	
    private final Type type;

    static {
        f builder = new f();
        // Date pattern shared by every request that does not supply its own Gson.
        builder.b = "yyyy-MM-dd'T'HH:mm:sszzz";
        DEFAULT_GSON = builder.a();
    }

    public GsonRequest(int method, String url, Type type, i.b_2<T> listener, i.a_2 errorListener) {
        this(method, url, type, listener, errorListener, DEFAULT_GSON);
    }

    public GsonRequest(int method, String url, Type type, i.b_2<T> listener, i.a_2 errorListener, e gson) {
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
    protected i<T> parseNetworkResponse(g response) {
        i<T> r;
        String json = null;
        try {        	
			// On a not-modified response, merge the response headers with
			// those of the cache entry in both directions.
			if (response.d) {
				if (getCacheEntry() != null && getCacheEntry().g != null) {
					for (String key : response.c.keySet())
						getCacheEntry().g.put(key, response.c.get(key));
					for (String key : getCacheEntry().g.keySet())
						response.c.put(key, getCacheEntry().g.get(key));
				}
			}
        	
            json = getJsonFromResponse(response);
            // Headers are merged before this, so the cache metadata is built from the combined
            // set.
            r = i.a(gson.a(json, type), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            r = i.a(new ParseError(e));
        } catch (JsonSyntaxException e) {
        	// An empty or missing body counts as success with a null result, not as a parse error.
        	if (json != null && !json.equals(""))
        		r = i.a(new ParseError(e));
        	else
        		r = i.a(null, HttpHeaderParser.parseCacheHeaders(response));
        } catch (IOException e) {
        	r = i.a(new ParseError(e));
        } catch (Throwable e) {
        	r = i.a(new ParseError(e));
        }
        
        return r;
    }
    
    public static String getJsonFromResponse(g response) throws IOException {
		byte[] data = response.b;
		// The body is gunzipped only when the response headers announce gzip. Otherwise the raw
		// bytes are decoded as they are.
		if (isGzipped(response)) {
			data = decompress(response.b);
		}

		String json = new String(data, HttpHeaderParser.parseCharset(response.c));
		return json;
    }

    private static byte[] decompress(byte[] compressed) throws IOException {
        ByteArrayInputStream is = new ByteArrayInputStream(compressed, 0, compressed.length);
        GZIPInputStream gis = new GZIPInputStream(is);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int i = 0;
        // Copies one byte at a time until the stream returns -1 at its end.
        while (i != -1) {
	        i = gis.read();
	        if (i != -1)
	        	baos.write(i);
        }
        gis.close();
        baos.close();
        return baos.toByteArray();
    }

    private static boolean isGzipped(g response) {
        // The header name is compared without regard to case, and the value must be exactly gzip.
        for (String key : response.c.keySet()) {
            if (key.equalsIgnoreCase("content-encoding")) {
                if (response.c.get(key).equalsIgnoreCase("gzip")) {
                    return true;
                }
            }
        }
        return false;
    }

	public void setGson(e gson) {
		this.gson = gson;
	}
}

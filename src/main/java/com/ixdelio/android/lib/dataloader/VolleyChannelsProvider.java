/*
 * Fetches a country's channel list over Volley and hands it to the caller's listener. getChannels
 * only builds a request and adds it to the shared RequestQueue, so results arrive later through
 * the Volley response callback. Each request is a GET to the router's channels URL, decoded as a
 * list of Channel. The CookiesGsonRequest also gets extra headers plus the preferences service and
 * context.
 */
package com.ixdelio.android.lib.dataloader;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixdelio.android.lib.entities.Channel;
import com.ixdelio.android.lib.services.ApiRouter;
import com.ixdelio.android.lib.services.PreferencesService;
import com.obvatia.android.dataloader.CookiesGsonRequest;
import com.obvatia.android.dataloader.GsonRequest;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class VolleyChannelsProvider implements ChannelsProvider {

    /**
     * Built through a TypeToken subclass so Gson keeps the generic List<Channel> element type.
     */
    private static Type CHANNELS_TYPE = new TypeToken<List<Channel>>() {
    }.getType();
    protected static final String TAG = "VolleyChannelsProvider";
    private ApiRouter mRouter;
    private RequestQueue mRequestQueue;
    private PreferencesService preferencesService;
    private Context context;

    @Inject
    public VolleyChannelsProvider(final ApiRouter router, final RequestQueue requestQueue, final Context context, final PreferencesService preferencesService) {
        mRouter = router;
        mRequestQueue = requestQueue;
        this.context = context;
        this.preferencesService = preferencesService;
    }

    @Override
    public void getChannels(final String countryCode, final Listener listener) {
        mRequestQueue.add(getRequestFor(countryCode, listener));
    }

    private GsonRequest<List<Channel>> getRequestFor(final String countryCode, final Listener listener) {
        final String url = mRouter.getUrlForChannels(countryCode);
        CookiesGsonRequest<List<Channel>> request = new CookiesGsonRequest<List<Channel>>(Request.Method.GET, url, CHANNELS_TYPE, new Response.Listener<List<Channel>>() {
            @Override
            public void onResponse(final List<Channel> response) {
                listener.onChannels(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                // On failure the listener is never called; the error is only written to the debug
                // log.
                Log.d(TAG, "Error: " + error);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Adds gzip encoding and the router's client id to the headers the parent request
                // already supplies; the client id is read again each time headers are built.
                Map<String, String> headers = super.getHeaders();
                headers.put("Accept-Encoding", "gzip");
                headers.put("x-client-id", mRouter.getClientId());
                return headers;
            }
        };
        request.setPreferencesService(preferencesService);
        request.setContext(context);
        return request;
    }
}

/*
 * Builds and decodes the Volley request for a single deal by id, for use as an item loader. The
 * router turns the id into the URL, and headers ask for gzip and carry the router's client id. A
 * custom Gson maps snake_case JSON names onto Item fields, and the decoded Item is returned
 * unchanged.
 */
package com.ixdelio.android.lib.dataloader;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.ixdelio.android.lib.entities.Item;
import com.ixdelio.android.lib.services.ApiRouter;
import com.ixdelio.android.lib.services.PreferencesService;
import com.obvatia.android.dataloader.GsonRequest;
import com.obvatia.android.dataloader.VolleyGsonAsyncDataLoader;
import com.obvatia.android.services.RequestHeadersInjector;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class VolleyDealLoader extends VolleyGsonAsyncDataLoader<String, Item, Item> {

    /**
     * The TypeToken captures Item as the type the parent loader decodes into.
     */
    private static Type TYPE=new TypeToken<Item>(){}.getType();

    private ApiRouter router;
    private final Gson gson;

    public VolleyDealLoader(final RequestQueue requestQueue, final ApiRouter router, final Context context, final PreferencesService preferencesService, final RequestHeadersInjector requestHeadersInjector) {
        super(requestQueue, TYPE, context, preferencesService,requestHeadersInjector);
        this.router = router;

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        gson = gsonBuilder.create();
    }

    @Override
    public Map<String, String> getHeaders(final String key) {
        final Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept-Encoding", "gzip");
        headers.put("x-client-id", router.getClientId());
        return headers;
    }

    @Override
    public GsonRequest<Item> getRequest(final String key, final Response.Listener<Item> listener, final Response.ErrorListener errorListener) {
        GsonRequest<Item> gsonRequest = super.getRequest(key, listener, errorListener);
        // Replaces the parent request's Gson so field naming follows the snake_case policy set in
        // the constructor.
        gsonRequest.setGson(gson);
        return gsonRequest;
    }

    @Override
    public String getUrl(final String key) {
        return router.getUrlForDealId(key);
    }

    @Override
    public Item adaptResponse(final Item item) {
        return item;
    }

    /**
     * Nothing to clear: each load depends only on its id, and this loader keeps no paging state,
     * so setCurrentKey is empty too.
     */
    @Override
    public void reset() {
    }

    @Override
    public void setCurrentKey(final String key) {
    }
}

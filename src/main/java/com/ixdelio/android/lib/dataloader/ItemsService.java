/*
 * Fetches one item by id as a JSON GET through CachedRequestService with a one-minute cache
 * lifetime. The URL is the base URL plus "/items/" and the id. Responses are parsed into Item by a
 * Gson that maps snake_case JSON names onto camelCase fields.
 */
package com.ixdelio.android.lib.dataloader;

import com.android.volley.Request;
import com.ixdelio.android.lib.entities.Item;
import com.obvatia.android.cache.CachedRequestService;
import com.obvatia.android.cache.PromiseRequestQueue;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import org.jdeferred.Promise;

public class ItemsService {

    /**
     * 1 × 60 × 1000 = 60000 milliseconds, passed as the TTL to getWithProgress.
     */
    private static long ITEM_TTL = 1 * 60 * 1000l;
    private static Type ITEM_TYPE = new TypeToken<Item>() {
    }.getType();
    private final CachedRequestService requestService;

    private String baseUrl;
    private Gson gson;

    public ItemsService(final String baseUrl, final CachedRequestService requestService) {
        this.baseUrl = baseUrl;
        this.requestService = requestService;
        GsonBuilder gsonBuilder = new GsonBuilder();
        // For example, a JSON key "total_price" fills a field named totalPrice.
        gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        gson = gsonBuilder.create();
    }

    public Promise<Item, Throwable, Item> getItemWithRefresh(final String itemId) {
        final String itemUrl = getItemUrl(itemId);
        // The same Gson is attached to every request so the naming policy applies to each
        // response.
        PromiseRequestQueue.RequestParameter requestParameter = new PromiseRequestQueue.RequestParameter(Request.Method.GET, itemUrl, ITEM_TYPE).setGson(gson);
        return requestService.getWithProgress(requestParameter, ITEM_TTL);
    }

    private String getItemUrl(final String itemId) {
        return String.format("%s/items/%s", baseUrl, itemId);
    }
}

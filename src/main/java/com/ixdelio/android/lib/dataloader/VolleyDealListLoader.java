/*
 * Builds and decodes Volley requests for pages of a deal feed. The page to request is kept in
 * lastPage rather than read from each key: setCurrentKey and each decoded response set it, reset
 * returns it to 0, and getUrl always asks for lastPage + 1. Responses arrive as ApiPageResponse
 * and are reduced to their item list. A custom Gson handles snake_case names, and headers ask for
 * gzip and carry the client id.
 */
package com.ixdelio.android.lib.dataloader;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.ixdelio.android.lib.entities.ApiPageResponse;
import com.ixdelio.android.lib.entities.Item;
import com.ixdelio.android.lib.entities.PagedFeedType;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VolleyDealListLoader extends VolleyGsonAsyncDataLoader<PagedFeedType, List<Item>, ApiPageResponse<Item>> {

    private static Type TYPE=new TypeToken<ApiPageResponse<Item>>(){}.getType();

    /**
     * Page number of the latest response, or of the key last passed to setCurrentKey; 0 means
     * nothing is loaded yet.
     */
    private int lastPage=0;
    private ApiRouter router;
    private Gson gson;

    public VolleyDealListLoader(final RequestQueue requestQueue, final ApiRouter router, final Context context, final PreferencesService preferencesService, final RequestHeadersInjector requestHeadersInjector) {
        super(requestQueue, TYPE, context, preferencesService,requestHeadersInjector);
        this.router = router;

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        gson = gsonBuilder.create();
    }

    @Override
    public GsonRequest<ApiPageResponse<Item>> getRequest(final PagedFeedType key, final Response.Listener<ApiPageResponse<Item>> listener, final Response.ErrorListener errorListener) {
        GsonRequest<ApiPageResponse<Item>> gsonRequest = super.getRequest(key, listener, errorListener);
        gsonRequest.setGson(gson);
        return gsonRequest;
    }

    @Override
    public Map<String, String> getHeaders(final PagedFeedType key) {
        final Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept-Encoding", "gzip");
        headers.put("x-client-id", router.getClientId());
        return headers;
    }

    @Override
    public String getUrl(final PagedFeedType key) {
        final String baseUrl=router.getUrl(key.getFeedType());
        // Joins with "&" when the feed URL already has a query and "?" otherwise; for example,
        // lastPage 2 and page size 10 add "page=3&size=10".
        return String.format("%s%spage=%d&size=%d", baseUrl,baseUrl.contains("?")?"&":"?",lastPage+1,key.getPageSize());
    }

    @Override
    public List<Item> adaptResponse(final ApiPageResponse<Item> apiPageResponse) {
        List<Item> result;
        if(apiPageResponse!=null){
            // Records the page the server reports, so the next getUrl asks for the one after it. A
            // null response or null content yields an empty list, and a null response leaves
            // lastPage unchanged.
            lastPage=apiPageResponse.number;
            result=apiPageResponse.content==null?Collections.<Item>emptyList():apiPageResponse.content;
        }
        else{
            result = Collections.emptyList();
        }
        return result;
    }

    @Override
    public void reset() {
        lastPage=0;
    }

    @Override
    public void setCurrentKey(final PagedFeedType key) {
        this.lastPage = (int) key.getPageNumber();
    }
}

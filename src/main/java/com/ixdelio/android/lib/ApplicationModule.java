/*
 * Declares how the app's shared services are built for a Dagger 1 graph: each @Provides method
 * turns its parameters into one service, and Dagger wires them by type and @Named qualifier. All
 * outputs but the PagedFeedType list loader are @Singleton, so the graph builds each once. Data
 * flows from Context through string resources, Volley's request queue and disk cache, and the
 * object store and cached request service. It ends at the Volley loaders and the deal provider
 * that the endless scroll listener pages through. Inputs such as Context, ApiRouter and
 * PreferencesService are bound by other modules, which complete = false allows.
 */
package com.ixdelio.android.lib;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.ixdelio.android.lib.dataloader.AsyncDealProvider;
import com.ixdelio.android.lib.dataloader.ChannelsProvider;
import com.ixdelio.android.lib.dataloader.ContextService;
import com.ixdelio.android.lib.dataloader.DealProvider;
import com.ixdelio.android.lib.dataloader.ItemsService;
import com.ixdelio.android.lib.dataloader.VolleyChannelsProvider;
import com.ixdelio.android.lib.dataloader.VolleyDealListLoader;
import com.ixdelio.android.lib.dataloader.VolleyDealLoader;
import com.ixdelio.android.lib.entities.Item;
import com.ixdelio.android.lib.entities.PagedFeedType;
import com.ixdelio.android.lib.services.ApiRouter;
import com.ixdelio.android.lib.services.DataService;
import com.ixdelio.android.lib.services.FeedTypeManager;
import com.ixdelio.android.lib.services.OrdersService;
import com.ixdelio.android.lib.services.PreferencesService;
import com.ixdelio.android.lib.services.ShoppingSession;
import com.ixdelio.android.lib.services.TrackingService;
import com.ixdelio.android.lib.services.UsersService;
import com.obvatia.android.cache.AssetsLoader;
import com.obvatia.android.cache.AssetsLoaderDiskBasedCache;
import com.obvatia.android.cache.CachedRequestService;
import com.obvatia.android.cache.PromiseRequestQueue;
import com.obvatia.android.dataloader.AsyncDataLoader;
import com.obvatia.android.dataloader.ListLoaderEndlessScrollListener;
import com.obvatia.android.dataloader.LruBitmapCache;
import com.obvatia.android.dataloader.OkHttpStack;
import com.obvatia.android.objectstore.Cache;
import com.obvatia.android.objectstore.DiskBasedCacheStorage;
import com.obvatia.android.objectstore.LastModifiedLoader;
import com.obvatia.android.objectstore.MaxAgeCachedObjectStore;
import com.obvatia.android.objectstore.NoOpLastModifiedLoader;
import com.obvatia.android.objectstore.Storage;
import com.obvatia.android.services.ErrorService;
import com.obvatia.android.services.RequestHeadersInjector;
import com.vellevo.payments.android.activity.CardAndSecurityCodeSelectorFragment;
import com.vellevo.payments.android.activity.MyCardsFragment;
import com.vellevo.payments.android.activity.NewCardFragment;
import com.vellevo.payments.android.activity.NewCardLocationFragment;
import com.vellevo.payments.android.service.LocationService;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

import javax.inject.Named;
import javax.inject.Singleton;

/**
 * The injects list must stay in step with the adapter's entry points. complete = false lets the
 * module request types it does not bind, and library = true stops Dagger flagging bindings that no
 * entry point uses.
 */
@Module(
        injects = {
                DealListActivity.class,
                DealListFragment.class,
                ApiRouter.class,
                DataService.class,
                UsersService.class,
                MyCouponsFragment.class,
                OrdersService.class,
                DealDetailActivity.class,
                ChooseCountryActivity.class,
                ChooseCityActivity.class,
                CouponDetailsActivity.class,
                RequestQueue.class,
                CreditCardActivity.class,
                ReceiptActivity.class,
                NewCardFragment.class,
                NewCardLocationFragment.class,
                CardAndSecurityCodeSelectorFragment.class,
                ShoppingCartActivity.class,
                ShoppingCartFragment.class,
                ShoppingCartDeliveryItemsFragment.class,
                ShoppingCartDeliveryAddressFragment.class,
                MyCardsFragment.class,
                CashbackHelpDialog.class,
                InstallmentsFragment.class,
                ItemsService.class,
                ShoppingSession.class,
                PaymentMethodsFragment.class
        },
        complete = false,
        library = true
)
public class ApplicationModule {

    /**
     * How many items before the end of the list we want to trigger a load more item fetch
     */
    public static final int LOAD_MORE_DEALS_SCROLLER_THRESHOLD = 6;

    // Resource-backed base URL. ItemsService receives it through this @Named qualifier, and since
    // the method is @Singleton it is read once per graph.
    @Provides
    @Singleton
    @Named("secureApiUrl")
    String providesSecureApiUrl(Context context) {
        return context.getString(R.string.secure_base_url);
    }

    @Provides
    @Singleton
    @Named("defaultCountryCode")
    String providesDefaultCountryCode(Context context) {
        return context.getString(R.string.default_country_code);
    }

    @Provides
    @Singleton
    @Named("apiVersion")
    String provideApiVersion() {
        // A literal, unlike the other named strings, so it never depends on Context or resources.
        return "v3.0";
    }

    @Provides
    @Singleton
    @Named("clientId")
    String providesClientId(Context context) {
        return context.getString(R.string.client_id);
    }

    @Provides
    @Singleton
    @Named("clientSecret")
    String providesClientSecret(Context context) {
        return context.getString(R.string.client_secret);
    }

    @Provides
    @Singleton
    @Named("gcmSenderId")
    String providesGcmSenderId(Context context) {
        return context.getString(R.string.gcm_sender_id);
    }

    @Provides
    @Singleton
    ContextService provideContextService() {
        return new ContextService();
    }

    @Provides
    @Singleton
    DiskBasedCache provideVolleyCache(Context context) {
        // Matches URLs containing /api/, a dotted numeric version and /contexts/, capturing the
        // rest up to an optional "?". For ".../api/3.0/contexts/home?lang=es", group 1 is "home".
        Pattern contextUrlPattern = Pattern.compile(".*(?:\\/api\\/[0-9.]+\\/contexts\\/)([^?]+)\\??");

        // The template refers to that capture group, so the same example maps to
        // "prefetched/contexts/home" when AssetsLoader substitutes it.
        AssetsLoader assetsLoader = new AssetsLoader(context, contextUrlPattern, "prefetched/contexts/$1");
        // The cache directory is "volley" under the app's internal files directory, with the
        // assets loader passed in alongside it.
        return new AssetsLoaderDiskBasedCache(new File(context.getFilesDir(), "volley"), assetsLoader);
    }

    @Provides
    @Singleton
    Storage provideObjectStorage(DiskBasedCache cache, PreferencesService preferencesService) {
        // The storage works over the singleton disk cache above and is given PreferencesService's
        // Gson instance.
        return new DiskBasedCacheStorage(
                cache,
                preferencesService.getGson()
        );
    }

    @Provides
    @Singleton
    LastModifiedLoader provideLastModifiedLoader() {
        return new NoOpLastModifiedLoader();
    }

    @Provides
    @Singleton
    CachedRequestService providesCachedRequestService(PromiseRequestQueue promiseRequestQueue, Storage storage, LastModifiedLoader lastModifiedLoader) {
        // A new in-memory Cache is built here. Because this is a @Singleton method, it runs once
        // per graph, so one object store with one cache backs the request service.
        MaxAgeCachedObjectStore objectStore = new MaxAgeCachedObjectStore(new Cache(), storage, lastModifiedLoader);
        return new CachedRequestService(promiseRequestQueue, objectStore);
    }

    @Provides
    @Singleton
    ItemsService providesItemService(@Named("secureApiUrl") String baseUrl, CachedRequestService cachedRequestService) {
        return new ItemsService(baseUrl, cachedRequestService);
    }

    @Provides
    @Singleton
    RequestQueue provideRequestQueue(Context context) {
        // Volley.newRequestQueue builds and starts a queue using OkHttpStack for HTTP. It makes
        // its own disk cache rather than using provideVolleyCache's.
        return Volley.newRequestQueue(context, new OkHttpStack());
    }

    @Provides
    @Singleton
    LruBitmapCache provideLruBitmapCache(Context context) {
        // The cache size is derived from the screen's display metrics.
        return LruBitmapCache.fromDisplayMetrics(context.getResources().getDisplayMetrics(), 2);
    }

    @Provides
    @Singleton
    ImageLoader provideImageLoader(RequestQueue requestQueue, LruBitmapCache cache) {
        return new ImageLoader(requestQueue, cache);
    }

    @Provides
    @Singleton
    ChannelsProvider provideChannelsProvider(
            ApiRouter apiRouter,
            RequestQueue requestQueue,
            Context context,
            PreferencesService preferencesService
    ) {
        return new VolleyChannelsProvider(
                apiRouter,
                requestQueue,
                context,
                preferencesService
        );
    }

    // Without @Singleton, each injection gets a new VolleyDealListLoader, so provideDealProvider's
    // two list-loader parameters receive separate objects.
    @Provides
    AsyncDataLoader<PagedFeedType, List<Item>> provideListLoader(
            ApiRouter apiRouter,
            RequestQueue requestQueue,
            Context context,
            PreferencesService preferencesService,
            RequestHeadersInjector requestHeadersInjector
    ) {
        // The loader constructor takes requestQueue first, the reverse of this method's
        // parameters.
        return new VolleyDealListLoader(
                requestQueue,
                apiRouter,
                context,
                preferencesService,
                requestHeadersInjector
        );
    }

    @Provides
    @Singleton
    RequestHeadersInjector provideRequestHeaderInjector() {
        return new RequestHeadersInjector();
    }

    @Provides
    @Singleton
    AsyncDataLoader<String, Item> provideDealLoader(
            ApiRouter apiRouter,
            RequestQueue requestQueue,
            Context context,
            PreferencesService preferencesService,
            RequestHeadersInjector requestHeadersInjector
    ) {
        return new VolleyDealLoader(
                requestQueue,
                apiRouter,
                context,
                preferencesService,
                requestHeadersInjector
        );
    }

    @Provides
    @Singleton
    DealProvider provideDealProvider(
            FeedTypeManager feedTypeManager,
            AsyncDataLoader<PagedFeedType, List<Item>> listLoader,
            AsyncDataLoader<PagedFeedType, List<Item>> bgdListLoader,
            AsyncDataLoader<String, Item> dealLoader,
            TrackingService trackingService) {
        // getFeedType is called once, when the singleton provider is built. The provider receives
        // the feed type current at that moment, and this method does not run again to pick up
        // another one.
        return new AsyncDealProvider(
                feedTypeManager.getFeedType(),
                listLoader,
                bgdListLoader,
                dealLoader,
                trackingService
        );
    }

    @Provides
    @Singleton
    ListLoaderEndlessScrollListener provideScroller(
            DealProvider dataStore
    ) {
        // Passes the shared DealProvider and the threshold of 6. Per the constant's description,
        // with 20 items loaded a further fetch would begin once the user nears the 14th item.
        return new ListLoaderEndlessScrollListener(
                dataStore,
                LOAD_MORE_DEALS_SCROLLER_THRESHOLD
        );
    }

    // The parameter is written fully qualified because ErrorService here is the imported library
    // interface. The app's object is returned unchanged under that interface type.
    @Provides
    @Singleton
    ErrorService providesErrorService(com.ixdelio.android.lib.services.ErrorService errorService) {
        return errorService;
    }

    @Provides
    @Singleton
    LocationService providesLocationService(com.ixdelio.android.lib.services.LocationService locationService) {
        // Same forwarding for location: the declared return type is the payments package
        // interface, and the parameter is the app's class of the same simple name, a subtype of
        // it.
        return locationService;
    }

}

/*
 * Builds and hands out the services that the ixdelio library and the listed app classes draw from
 * the Dagger graph. The constructor takes the app's services and keeps most of them in fields, and
 * it also builds a CachedRequestService over a disk cache. The provider methods then return those
 * fields, often under another interface type, or build or wrap objects. Methods with parameters
 * get them from other bindings, so several keys chain to one object. Constructing the module also
 * replaces the ChannelsFactory instance.
 */
package com.vellevo.recarga.ixdelio;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.DiskBasedCache;
import com.ixdelio.android.lib.entities.ChannelsFactory;
import com.ixdelio.android.lib.entities.ShoppingContext;
import com.ixdelio.android.lib.services.TrackingService;
import com.ixdelio.android.lib.services.UsersService;
import com.obvatia.android.cache.CachedRequestService;
import com.obvatia.android.cache.PromiseRequestQueue;
import com.obvatia.android.facebook.FacebookHelper;
import com.obvatia.android.objectstore.Cache;
import com.obvatia.android.objectstore.DiskBasedCacheStorage;
import com.obvatia.android.objectstore.MaxAgeCachedObjectStore;
import com.obvatia.android.objectstore.NoOpLastModifiedLoader;
import com.obvatia.android.services.AbstractService;
import com.obvatia.android.services.RequestHeadersInjector;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.vellevo.payments.android.service.CardsService;
import com.vellevo.payments.android.util.CardValidator;
import com.vellevo.recarga.R;
import com.vellevo.recarga.UiLifecycleHelper;
import com.vellevo.recarga.entities.GeneralContext;
import com.vellevo.recarga.services.AuthenticationService;
import com.vellevo.recarga.services.ContextService;

import dagger.Module;
import dagger.Provides;

import java.util.HashSet;
import java.util.Set;

import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDeferredManager;

/**
 * Supplies the bindings the ixdelio library needs. Most provider methods hand back services
 * passed into the constructor, in some cases under a different interface type.
 */
@Module(
        injects = {
                com.vellevo.recarga.RecargaApplication.IxdelioHolder.class,
                RouterService.class,
                com.ixdelio.android.lib.ReceiptActivity.class
        },
        includes = com.ixdelio.android.lib.ApplicationModule.class,
        overrides = true
)
public class IxdelioApplicationModule {
    private final RequestHeadersInjector requestHeaderInjector;
    private final CachedRequestService cachedRequestService;
    private final com.vellevo.recarga.services.PreferencesService recargaPreferencesService;
    private final com.vellevo.recarga.services.UserService userService;
    private final com.vellevo.recarga.services.RouterService recargaRouterService;
    private final AuthenticationService recargaAuthenticationService;
    private final ContextService contextService;
    private final AndroidDeferredManager androidDeferredManager;
    private final RequestQueue requestQueue;
    private final UiLifecycleHelper uiLifecycleHelper;
    private final Context context;


    public IxdelioApplicationModule(
            Context context,
            DiskBasedCache cache,
            PromiseRequestQueue queue,
            RequestHeadersInjector requestHeaderInjector,
            com.vellevo.recarga.services.PreferencesService recargaPreferencesService,
            AuthenticationService recargaAuthenticationService,
            com.vellevo.recarga.services.UserService userService,
            com.vellevo.recarga.services.RouterService recargaRouterService,
            ContextService contextService,
            AndroidDeferredManager androidDeferredManager, RequestQueue requestQueue, UiLifecycleHelper uiLifecycleHelper) {
        // This Gson, which the disk cache storage uses, maps Java field names to lower case with
        // underscores; for example, a field shopId is stored under shop_id.
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        final DiskBasedCacheStorage cacheStorage = new DiskBasedCacheStorage(cache, gson);
        // Layers a fresh Cache over the disk storage; the object store is kept only inside the
        // CachedRequestService built below.
        MaxAgeCachedObjectStore objectStore = new MaxAgeCachedObjectStore(new Cache(), cacheStorage, new NoOpLastModifiedLoader());

        this.context = context;
        // The queue and cache parameters are used only to build this service and are not stored in
        // fields.
        this.cachedRequestService = new CachedRequestService(queue, objectStore);
        this.requestHeaderInjector = requestHeaderInjector;
        this.recargaPreferencesService = recargaPreferencesService;
        this.recargaAuthenticationService = recargaAuthenticationService;
        this.userService = userService;
        this.recargaRouterService = recargaRouterService;
        this.contextService = contextService;
        this.androidDeferredManager = androidDeferredManager;
        this.requestQueue = requestQueue;
        this.uiLifecycleHelper = uiLifecycleHelper;
        // This runs on every construction, so building a second module replaces the
        // ChannelsFactory instance set by the first.
        ChannelsFactory.setInstance(new ChannelsFactory());
    }

    @Provides
    Context provideApplicationContext() {
        return this.context;
    }

    /**
     * The parameter is com.vellevo.recarga.ixdelio.RouterService from this package, handed out
     * under the library's RouterService type.
     */
    @Provides
    com.ixdelio.android.lib.services.RouterService providesRouterService(RouterService routerService) {
        return routerService;
    }

    @Provides
    FacebookHelper providesFacebookHelper(Context context, TrackingService trackingService, com.vellevo.recarga.services.PreferencesService recargaPreferencesService) {
        // Returns the recarga FacebookHelper under the obvatia type; the TrackingService it
        // receives is the library one built below.
        return new com.vellevo.recarga.facebook.FacebookHelper(context, trackingService, recargaPreferencesService);
    }

    /**
     * The parameter is com.vellevo.recarga.ixdelio.UserService, not the services.UserService held
     * in the field.
     */
    @Provides
    UsersService providesUsersService(UserService userService) {
        return userService;
    }

    /**
     * The obvatia TrackingService key ends at the object built by the overload below.
     */
    @Provides
    com.obvatia.android.services.TrackingService providesTrackingService(TrackingService trackingService) {
        return trackingService;
    }

    @Provides
    TrackingService providesTrackingService(Context context) {
        // The tracking id comes from the ixdelio_ga_trackingId string resource, so the Context
        // must be able to resolve the app's resources.
        return new TrackingService(context, context.getString(R.string.ixdelio_ga_trackingId));
    }

    /**
     * With the next method, this chains three keys to one object: obvatia PreferencesService to the
     * library's, and the library's to com.vellevo.recarga.ixdelio.PreferencesService.
     */
    @Provides
    com.obvatia.android.services.PreferencesService providesPreferencesService(com.ixdelio.android.lib.services.PreferencesService preferencesService) {
        return preferencesService;
    }

    @Provides
    com.ixdelio.android.lib.services.PreferencesService providesPreferencesService(PreferencesService preferencesService) {
        return preferencesService;
    }

    @Provides
    com.vellevo.recarga.services.PreferencesService providesPreferenceService() {
        return this.recargaPreferencesService;
    }

    @Provides
    AuthenticationService providesAuthenticationService() {
        return recargaAuthenticationService;
    }

    @Provides
    com.vellevo.recarga.services.UserService providesUserService() {
        return this.userService;
    }

    @Provides
    com.vellevo.recarga.services.RouterService provideRecargaRouterService() {
        return this.recargaRouterService;
    }

    @Provides
    CardsService providesLocationService(com.vellevo.recarga.services.UserService userService) {
        // Returns its argument under the CardsService type; this compiles only because
        // services.UserService is a CardsService.
        return userService;
    }

    @Provides
    RequestHeadersInjector provideRequestHeaderInjector() {
        return requestHeaderInjector;
    }

    @Provides
    CachedRequestService providesCachedRequestService() {
        return cachedRequestService;
    }

    @Provides
    CardValidator provideCardValidator() {
        // Starts empty and is filled only by the callback below; a null list from the general
        // context leaves it empty.
        final Set<String> nonLuhnCheckedBINs = new HashSet<String>();
        // Requests the general context with the LOCAL strategy.
        Promise<GeneralContext, Throwable, Void> promise = contextService.getGeneralContext(AbstractService.Strategy.LOCAL);

        // We wait at most one second for the promise to be done
        promise.then(new DoneCallback<GeneralContext>() {
            @Override
            public void onDone(GeneralContext generalContext) {
                if (generalContext.getNonLuhnCheckedBINs() != null) {
                    nonLuhnCheckedBINs.addAll(generalContext.getNonLuhnCheckedBINs());
                }
            }
        });
        try {
            // Blocks for up to 1000 ms until the promise settles; after a timeout, a rejection or
            // an interrupt the method goes on with whatever the set holds, so a slow context gives
            // a validator with an empty set.
            promise.waitSafely(1000);
        } catch (InterruptedException e) {
            //If we don't get value for the promise, set empty set
        }

        // The validator receives the same set object that the callback writes to.
        return new CardValidator(nonLuhnCheckedBINs);
    }

    @Provides
    AndroidDeferredManager provideAndroidDeferredManager() {
        return androidDeferredManager;
    }

    @Provides
    RequestQueue provideRequestQueue() {
        return requestQueue;
    }

    @Provides
    com.obvatia.android.activities.UiLifecycleHelper provideUiLifecycleHelper() {
        return uiLifecycleHelper;
    }

    @Provides
    com.ixdelio.android.lib.dataloader.ContextService provideContextService() {
        // The anonymous adapter turns the library's getContext(shopId, strategy) into a call to
        // the app ContextService's getShoppingContext, passing both arguments through and
        // returning its promise unchanged.
        return new com.ixdelio.android.lib.dataloader.ContextService() {

            @Override
            public Promise<ShoppingContext, Throwable, Void> getContext(String ixdelioShopId, AbstractService.Strategy strategy) {
                return contextService.getShoppingContext(ixdelioShopId, strategy);
            }
        };
    }
}

package com.vellevo.recarga;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.ImageLoader;
import com.obvatia.android.cache.CachedRequestService;
import com.obvatia.android.cache.CookiesGsonRequestFactory;
import com.obvatia.android.cache.PromiseRequestQueue;
import com.obvatia.android.dataloader.LruBitmapCache;
import com.obvatia.android.dataloader.OfflineVolley;
import com.obvatia.android.objectstore.Cache;
import com.obvatia.android.objectstore.CachedObjectStore;
import com.obvatia.android.objectstore.DiskBasedCacheStorage;
import com.obvatia.android.objectstore.MaxAgeCachedObjectStore;
import com.obvatia.android.objectstore.NoOpLastModifiedLoader;
import com.obvatia.android.services.RequestHeadersInjector;
import com.obvatia.android.services.UpdateService;
import com.path.android.jobqueue.JobManager;
import com.vellevo.recarga.services.ErrorService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.RecargaRequestHeadersInjector;
import com.vellevo.recarga.services.TrackingService;

import org.jdeferred.android.AndroidDeferredManager;

import java.io.File;

import javax.inject.Named;
import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

/**
 * The app's main graph. The app's own services are built through their @Inject constructors; this
 * module binds the infrastructure they share and hands the app's implementations out under the
 * framework types that the framework's classes request.
 */
@Module(
        injects = {
                RecargaApplication.class,
        },
        complete = false,
        library = true
)
public class ApplicationModule {
    private final RecargaApplication application;

    public ApplicationModule(RecargaApplication application) {
        this.application = application;
    }

    @Provides
    Context provideApplicationContext() {
        return application;
    }

    @Provides
    @Singleton
    @Named("baseUri")
    String provideBaseUri(Context context) {
        return context.getString(R.string.base_uri);
    }

    @Provides
    @Singleton
    @Named("tokenizerBaseUri")
    String provideTokenizerBaseUri(Context context) {
        return context.getString(R.string.tokenizer_base_uri);
    }

    @Provides
    @Singleton
    DiskBasedCache provideVolleyCache(Context context) {
        return new DiskBasedCache(new File(context.getFilesDir(), "volley"));
    }

    @Provides
    @Singleton
    RequestQueue provideRequestQueue(Context context, DiskBasedCache cache) {
        return OfflineVolley.newRequestQueueWithCache(context, null, cache);
    }

    @Provides
    @Singleton
    ImageLoader provideImageLoader(Context context, RequestQueue requestQueue) {
        return new ImageLoader(requestQueue, LruBitmapCache.fromDisplayMetrics(context.getResources().getDisplayMetrics(), 2));
    }

    @Provides
    @Singleton
    AndroidDeferredManager provideDeferredManager() {
        return new AndroidDeferredManager();
    }

    @Provides
    @Singleton
    JobManager provideJobManager(Context context) {
        return new JobManager(context);
    }

    @Provides
    @Singleton
    PromiseRequestQueue providePromiseRequestQueue(Context context, RequestQueue requestQueue, TrackingService trackingService, PreferencesService preferencesService, UiLifecycleHelper uiLifecycleHelper) {
        return new PromiseRequestQueue(requestQueue, new CookiesGsonRequestFactory(context, trackingService, preferencesService, uiLifecycleHelper));
    }

    @Provides
    @Singleton
    CachedRequestService provideCachedRequestService(PromiseRequestQueue promiseRequestQueue, DiskBasedCache cache, PreferencesService preferencesService) {
        MaxAgeCachedObjectStore objectStore = new MaxAgeCachedObjectStore(new Cache(), new DiskBasedCacheStorage(cache, preferencesService.getGson()), new NoOpLastModifiedLoader());
        return new CachedRequestService(promiseRequestQueue, objectStore);
    }

    /**
     * Data the app keeps for itself (notifications, pending work), apart from the server cache.
     */
    @Provides
    @Singleton
    @Named("localObjectStore")
    CachedObjectStore provideLocalObjectStore(Context context, PreferencesService preferencesService) {
        DiskBasedCache localCache = new DiskBasedCache(new File(context.getFilesDir(), "local"));
        localCache.initialize();
        return new CachedObjectStore(new Cache(), new DiskBasedCacheStorage(localCache, preferencesService.getGson()));
    }

    @Provides
    @Singleton
    RequestHeadersInjector provideRequestHeadersInjector(PreferencesService preferencesService, @Named("baseUri") String baseUri, @Named("tokenizerBaseUri") String tokenizerBaseUri) {
        return new RecargaRequestHeadersInjector(preferencesService, baseUri, new String[]{tokenizerBaseUri});
    }

    @Provides
    com.obvatia.android.activities.UiLifecycleHelper provideUiLifecycleHelper(UiLifecycleHelper uiLifecycleHelper) {
        return uiLifecycleHelper;
    }

    @Provides
    com.obvatia.android.services.TrackingService provideTrackingService(TrackingService trackingService) {
        return trackingService;
    }

    @Provides
    com.obvatia.android.services.PreferencesService providePreferencesService(PreferencesService preferencesService) {
        return preferencesService;
    }

    @Provides
    com.obvatia.android.services.ErrorService provideErrorService(ErrorService errorService) {
        return errorService;
    }

    @Provides
    @Singleton
    UpdateService provideUpdateService(PreferencesService preferencesService) {
        return new UpdateService(preferencesService);
    }
}

/*
 * Application class that lazily builds two Dagger object graphs and hands out injection from them.
 * The main graph is built from ApplicationModule. The Ixdelio graph is built from an
 * IxdelioApplicationModule that receives instances already injected from the main graph, so the
 * two share those objects. After each graph is built, its services are linked to one another
 * through setters, and only then is the graph stored, so a non-null graph means wiring finished.
 * Lifecycle callbacks also act on this state: low memory drops the Ixdelio graph and memory
 * caches, a change of system language triggers a resync, and a shutdown hook schedules a service
 * when jobs are pending.
 */
package com.vellevo.recarga;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import javax.inject.Inject;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.DiskBasedCache;
import com.ixdelio.android.lib.services.OrdersService;
import com.ixdelio.android.lib.services.UsersService;
import com.obvatia.android.cache.CachedRequestService;
import com.obvatia.android.cache.PromiseRequestQueue;
import com.obvatia.android.objectstore.CachedObjectStore;
import com.obvatia.android.services.RequestHeadersInjector;
import com.obvatia.android.util.Injector;
import com.path.android.jobqueue.JobManager;
import com.vellevo.recarga.ixdelio.IxdelioApplicationModule;
import com.vellevo.recarga.facebook.FacebookHelper;
import com.vellevo.recarga.notification.RegistrationIntentService;
import com.vellevo.recarga.services.AuthenticationService;
import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.DataSyncService;
import com.vellevo.recarga.services.ErrorService;
import com.vellevo.recarga.services.NotificationService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.RouterService;
import com.vellevo.recarga.services.ShareService;
import com.vellevo.recarga.services.TrackingService;
import com.vellevo.recarga.services.UserService;
import com.vellevo.recarga.services.events.RecargaEventsService;
import com.vellevo.recarga.services.ssc.SafetyNetCollector;
import com.vellevo.recarga.util.HelpshiftWrapper;

import dagger.ObjectGraph;

import java.util.Locale;

import org.jdeferred.android.AndroidDeferredManager;

/**
 * The Injector contract is met by the two inject methods below.
 */
public class RecargaApplication extends Application implements Injector {
    /**
     * Holds the language code recorded in onCreate, for example "en", and updated by
     * onConfigurationChanged. It stays null if the try in onCreate fails, and while it is null no
     * language change is ever acted on.
     */
    public static String sDefSystemLanguage;
    
    @Inject AuthenticationService authenticationService;
    @Inject PreferencesService preferencesService;
    @Inject NotificationService notificationService;
    @Inject RouterService routerService;
    @Inject ErrorService errorService;
    @Inject UserService userService;
    @Inject ContextService contextService;
    @Inject TrackingService trackingService;
    @Inject HelpshiftWrapper helpshiftWrapper;

    @Inject CachedRequestService cachedRequestService;
    @Inject DiskBasedCache diskBasedCache;
    @Inject PromiseRequestQueue promiseRequestQueue;
    @Inject RequestHeadersInjector requestHeadersInjector;
    @Inject AndroidDeferredManager deferredManager;
    @Inject RequestQueue requestQueue;
    @Inject UiLifecycleHelper uiLifecycleHelper;
    @Inject FacebookHelper facebookHelper;
    @Inject SafetyNetCollector safetyNetCollector;
    @Inject RecargaEventsService eventsService;
    @Inject protected CachedObjectStore localObjectStore;

    /**
     * Assigned only as the last step of buildRecargaGraph, so a failure during wiring leaves it
     * null and the next injection rebuilds from scratch.
     */
    private ObjectGraph graph;
    /**
     * Set together with ixdelioGraph in buildIxdelioGraph and cleared together with it in
     * onLowMemory, under the same lock.
     */
    IxdelioHolder ixdelio;
    private ObjectGraph ixdelioGraph;

    /**
     * Holds the last non-null Resources returned by the framework.
     */
    private Resources mResources;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    public void inject(Object object) {
        // With no module given, objects go to the main graph.
        inject(object, ApplicationModule.class);
    }

    /**
     * Synchronized so that two threads injecting at once cannot build a graph twice. Only the two
     * Ixdelio module classes route to the Ixdelio graph; any other module class, including
     * unknown ones, uses the main graph.
     */
    @Override
    public synchronized void inject(Object object, Class<?> module) {
        // The match uses Class.equals, so a subclass of either Ixdelio module class is sent to the
        // main graph.
        if (module.equals(IxdelioApplicationModule.class) || module.equals(com.ixdelio.android.lib.ApplicationModule.class)) {
            // Both builders are synchronized and check for null again; the lock is already held
            // here, and Java monitors are reentrant.
            if (ixdelioGraph == null) buildIxdelioGraph();
            ixdelioGraph.inject(object);
        } else {
            if (graph == null) buildRecargaGraph();
            graph.inject(object);
        }
    }

    @Override
    public void onCreate() {
        try {
            // Class.forName initializes the class on the calling thread, here the main thread. If
            // it throws, the next line is skipped too and sDefSystemLanguage stays null.
            Class.forName("android.os.AsyncTask");
            sDefSystemLanguage = java.util.Locale.getDefault().getLanguage();
        } catch (Throwable ignore) {}
        super.onCreate();

        // The override below stores this result in mResources.
        getResources();     // Force setup resources
        FacebookHelper.activateApp(this);

        try {
            // The hook acts only if the main graph exists, since it reads the JobManager from it.
            // When at least one job is pending, it sets an RTC_WAKEUP alarm for now plus 60000 ms,
            // which is one minute. The alarm starts RegistrationIntentService with the
            // POST_STATS_EVENT extra set to "refresh".
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    if (graph != null) {
                        try {
                            JobManager jobManager = graph.get(JobManager.class);
                            if (jobManager.count() > 0) {
                                Log.i("RecargaApplication", "Pending jobs starting service...");
                                AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                                Intent siuProgramPendingIntent = new Intent(RecargaApplication.this, RegistrationIntentService.class);
                                siuProgramPendingIntent.putExtra("com.vellevo.recarga.notification.POST_STATS_EVENT", "refresh");
                                // Request code 28343 with FLAG_UPDATE_CURRENT reuses a single
                                // PendingIntent and replaces its extras. Because AlarmManager.set
                                // with the same PendingIntent replaces the earlier alarm, at most
                                // one such alarm is pending.
                                PendingIntent pendingIntent = PendingIntent.getService(RecargaApplication.this, 28343, siuProgramPendingIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT);
                                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000, pendingIntent);
                            }
                        } catch (Throwable e) {
                            // Any failure inside the hook, including a graph with no JobManager
                            // binding, is only logged.
                            Log.e("RecargaApplication", "Failed shutdownHook", e);
                        }
                    }
                }
            });
        } catch (Throwable e) {
            Log.e("RecargaApplication", "Failed addShutdownHook", e);
        }

        HelpshiftWrapper.init(this);
    }

    @Override
    public Resources getResources() {
        // If the framework returns null, the cached value is returned instead. After onLowMemory
        // has cleared it, this method can return null until the framework supplies one again.
        Resources resources = super.getResources();
        if (resources != null) mResources = resources;
        return mResources;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Dropping the Ixdelio graph means the next Ixdelio injection rebuilds it. That rebuild
        // calls increaseSessionCount and appStartUp again. The main graph is kept.
        mResources = null;
        synchronized (this) {
            ixdelioGraph = null;
            ixdelio = null;
        }

        // These fields are null if the main graph was never built, hence the checks.
        if (cachedRequestService != null) cachedRequestService.clearMemoryCache();
        if (localObjectStore != null) localObjectStore.clearMemoryCache();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Example: the recorded language is "en" and the new one is "es". The app starts
            // DataSyncService, refreshes the RAF context for each type in
            // ShareService.RAF_CONTEXT_TYPES, then records "es", so a later change back to "es"
            // does nothing. If any step throws, the language is not recorded and the next change
            // tries again.
            if (sDefSystemLanguage != null && !sDefSystemLanguage.equals(newConfig.locale.getLanguage())) {
                startService(new Intent(this, DataSyncService.class));
                for (String type : ShareService.RAF_CONTEXT_TYPES) userService.getRafContext(true, type);
                sDefSystemLanguage = newConfig.locale.getLanguage();
            }
        } catch (Throwable ignore) {}
    }

    /**
     * Unlike getTrackingService, this does not build the graph, so it returns null until an
     * injection has built it.
     */
    public PreferencesService getPreferencesService() {
        return preferencesService;
    }

    private synchronized void buildRecargaGraph() {
        if (graph == null) {
            // objectGraph.inject(this) fills this class's fields, and the setters below then hand
            // services to one another. Some links run both ways, such as errorService and
            // userService, which is why they are set after construction rather than injected.
            ObjectGraph objectGraph = ObjectGraph.create(new ApplicationModule(this));
            objectGraph.inject(this);

            errorService.setRouterService(routerService);
            errorService.setUserService(userService);

            preferencesService.setContextService(contextService);
            preferencesService.setNotificationService(notificationService);

            notificationService.setUserService(userService);
            notificationService.setContextService(contextService);

            trackingService.setPreferencesService(preferencesService);
            trackingService.setUserService(userService);
            trackingService.enableAdvertising();
            trackingService.setFacebookHelper(facebookHelper);
            trackingService.setEventsService(eventsService);

            helpshiftWrapper.setPreferencesService(preferencesService);
            helpshiftWrapper.setSingletonInstance();

            userService.setErrorService(errorService);
            userService.setRouterService(routerService);

            authenticationService.setUserService(userService);
            authenticationService.setRequestHeadersInjector(requestHeadersInjector);

            safetyNetCollector.setUsersService(userService);

            // Stored only after every setter has run, so the null check in inject cannot skip past
            // a half-wired graph.
            graph = objectGraph;
        }
    }

    private synchronized void buildIxdelioGraph() {
        if (ixdelioGraph == null) {
            // The Ixdelio module is built from fields of the main graph, so that graph must exist
            // first.
            if (graph == null) buildRecargaGraph();
            ixdelio = new IxdelioHolder();
            // The module gets this application plus eleven main-graph instances. The Ixdelio
            // services therefore see the same preferences, user, router, request-queue and other
            // objects as the rest of the app.
            ixdelioGraph = ObjectGraph.create(new IxdelioApplicationModule(
                    this, diskBasedCache, promiseRequestQueue, requestHeadersInjector, preferencesService,
                    authenticationService, userService, routerService,
                    contextService, deferredManager, requestQueue, uiLifecycleHelper));
            // Fills the IxdelioHolder's public fields, which the following setters then link
            // together.
            ixdelioGraph.inject(ixdelio);

            ixdelio.authenticationService.setUsersService(ixdelio.usersService);
            // The Ixdelio authentication service gets this app's UserService as its cards
            // service.
            ixdelio.authenticationService.setCardsService(userService);
            ixdelio.authenticationService.setOrdersService(ixdelio.ordersService);

            ixdelio.preferencesService.setUsersService(ixdelio.usersService);

            ixdelio.errorService.setAuthenticationService(ixdelio.authenticationService);

            // These calls come after all the setters, so the authentication service already has
            // its users, cards and orders services when appStartUp runs.
            ixdelio.preferencesService.increaseSessionCount();
            ixdelio.authenticationService.appStartUp();
        }
    }

    public TrackingService getTrackingService() {
        // Builds the main graph on demand. buildRecargaGraph takes the lock itself and checks
        // again for an existing graph.
        if (trackingService == null) buildRecargaGraph();
        return trackingService;
    }

    /**
     * Receives the Ixdelio-library services that buildIxdelioGraph wires together.
     */
    public static class IxdelioHolder {
        @Inject public com.ixdelio.android.lib.services.AuthenticationService authenticationService;
        @Inject public UsersService usersService;
        @Inject public com.ixdelio.android.lib.services.PreferencesService preferencesService;
        @Inject public OrdersService ordersService;
        @Inject public com.ixdelio.android.lib.services.RouterService routerService;
        @Inject public com.ixdelio.android.lib.services.ErrorService errorService;
        @Inject public com.vellevo.payments.android.service.LocationService locationService;
    }
}

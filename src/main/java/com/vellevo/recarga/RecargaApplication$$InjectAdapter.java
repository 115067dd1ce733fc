/*
 * Dagger binding that builds a RecargaApplication and fills its @Inject fields. attach resolves
 * one binding per field through the Linker. getDependencies reports those bindings so the graph
 * can check them. get and injectMembers then copy each binding's value into the matching
 * package-visible field. attach must run before any other method, because until then every field
 * here is null and injectMembers would throw a NullPointerException.
 */
package com.vellevo.recarga;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.DiskBasedCache;
import com.obvatia.android.cache.CachedRequestService;
import com.obvatia.android.cache.PromiseRequestQueue;
import com.obvatia.android.objectstore.CachedObjectStore;
import com.obvatia.android.services.RequestHeadersInjector;
import com.vellevo.recarga.facebook.FacebookHelper;
import com.vellevo.recarga.services.AuthenticationService;
import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.ErrorService;
import com.vellevo.recarga.services.NotificationService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.RouterService;
import com.vellevo.recarga.services.TrackingService;
import com.vellevo.recarga.services.UserService;
import com.vellevo.recarga.services.events.RecargaEventsService;
import com.vellevo.recarga.services.ssc.SafetyNetCollector;
import com.vellevo.recarga.util.HelpshiftWrapper;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import org.jdeferred.android.AndroidDeferredManager;

/**
 * ANY CHANGE TO THIS FILE WILL BE OVERWRITTEN BY THE APT PROCESSOR!
 */
public final class RecargaApplication$$InjectAdapter extends Binding<RecargaApplication> {
  private Binding<AuthenticationService> authenticationService;
  private Binding<PreferencesService> preferencesService;
  private Binding<NotificationService> notificationService;
  private Binding<RouterService> routerService;
  private Binding<ErrorService> errorService;
  private Binding<UserService> userService;
  private Binding<ContextService> contextService;
  private Binding<TrackingService> trackingService;
  private Binding<HelpshiftWrapper> helpshiftWrapper;
  private Binding<CachedRequestService> cachedRequestService;
  private Binding<DiskBasedCache> diskBasedCache;
  private Binding<PromiseRequestQueue> promiseRequestQueue;
  private Binding<RequestHeadersInjector> requestHeadersInjector;
  private Binding<AndroidDeferredManager> deferredManager;
  private Binding<RequestQueue> requestQueue;
  private Binding<UiLifecycleHelper> uiLifecycleHelper;
  private Binding<FacebookHelper> facebookHelper;
  private Binding<SafetyNetCollector> safetyNetCollector;
  private Binding<RecargaEventsService> eventsService;
  private Binding<CachedObjectStore> localObjectStore;

  public RecargaApplication$$InjectAdapter() {
    // The two keys are the type's provide key and its members-injection key. The false flag marks
    // the binding as not a singleton, which matches get building a new instance on every call.
    super("com.vellevo.recarga.RecargaApplication", "members/com.vellevo.recarga.RecargaApplication", false, RecargaApplication.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Every lookup key is the fully qualified type name, and RecargaApplication.class is passed as
    // the class that requires it. If no module or @Inject constructor supplies a key, linking that
    // binding fails.
    authenticationService = (Binding<AuthenticationService>) linker.requestBinding("com.vellevo.recarga.services.AuthenticationService", RecargaApplication.class, getClass().getClassLoader());
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.vellevo.recarga.services.PreferencesService", RecargaApplication.class, getClass().getClassLoader());
    notificationService = (Binding<NotificationService>) linker.requestBinding("com.vellevo.recarga.services.NotificationService", RecargaApplication.class, getClass().getClassLoader());
    routerService = (Binding<RouterService>) linker.requestBinding("com.vellevo.recarga.services.RouterService", RecargaApplication.class, getClass().getClassLoader());
    errorService = (Binding<ErrorService>) linker.requestBinding("com.vellevo.recarga.services.ErrorService", RecargaApplication.class, getClass().getClassLoader());
    userService = (Binding<UserService>) linker.requestBinding("com.vellevo.recarga.services.UserService", RecargaApplication.class, getClass().getClassLoader());
    contextService = (Binding<ContextService>) linker.requestBinding("com.vellevo.recarga.services.ContextService", RecargaApplication.class, getClass().getClassLoader());
    trackingService = (Binding<TrackingService>) linker.requestBinding("com.vellevo.recarga.services.TrackingService", RecargaApplication.class, getClass().getClassLoader());
    helpshiftWrapper = (Binding<HelpshiftWrapper>) linker.requestBinding("com.vellevo.recarga.util.HelpshiftWrapper", RecargaApplication.class, getClass().getClassLoader());
    cachedRequestService = (Binding<CachedRequestService>) linker.requestBinding("com.obvatia.android.cache.CachedRequestService", RecargaApplication.class, getClass().getClassLoader());
    diskBasedCache = (Binding<DiskBasedCache>) linker.requestBinding("com.android.volley.toolbox.DiskBasedCache", RecargaApplication.class, getClass().getClassLoader());
    promiseRequestQueue = (Binding<PromiseRequestQueue>) linker.requestBinding("com.obvatia.android.cache.PromiseRequestQueue", RecargaApplication.class, getClass().getClassLoader());
    requestHeadersInjector = (Binding<RequestHeadersInjector>) linker.requestBinding("com.obvatia.android.services.RequestHeadersInjector", RecargaApplication.class, getClass().getClassLoader());
    deferredManager = (Binding<AndroidDeferredManager>) linker.requestBinding("org.jdeferred.android.AndroidDeferredManager", RecargaApplication.class, getClass().getClassLoader());
    requestQueue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", RecargaApplication.class, getClass().getClassLoader());
    uiLifecycleHelper = (Binding<UiLifecycleHelper>) linker.requestBinding("com.vellevo.recarga.UiLifecycleHelper", RecargaApplication.class, getClass().getClassLoader());
    facebookHelper = (Binding<FacebookHelper>) linker.requestBinding("com.vellevo.recarga.facebook.FacebookHelper", RecargaApplication.class, getClass().getClassLoader());
    safetyNetCollector = (Binding<SafetyNetCollector>) linker.requestBinding("com.vellevo.recarga.services.ssc.SafetyNetCollector", RecargaApplication.class, getClass().getClassLoader());
    eventsService = (Binding<RecargaEventsService>) linker.requestBinding("com.vellevo.recarga.services.events.RecargaEventsService", RecargaApplication.class, getClass().getClassLoader());
    // The key carries the @Named(value=localObjectStore) qualifier, so it matches only a
    // CachedObjectStore provided under that name, never an unqualified one.
    localObjectStore = (Binding<CachedObjectStore>) linker.requestBinding("@javax.inject.Named(value=localObjectStore)/com.obvatia.android.objectstore.CachedObjectStore", RecargaApplication.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All twenty bindings go into injectMembersBindings and none into getBindings. That is because
    // RecargaApplication has only field injection and is built with a no-argument constructor. A
    // field added to RecargaApplication needs a matching line here, in attach and in
    // injectMembers.
    injectMembersBindings.add(authenticationService);
    injectMembersBindings.add(preferencesService);
    injectMembersBindings.add(notificationService);
    injectMembersBindings.add(routerService);
    injectMembersBindings.add(errorService);
    injectMembersBindings.add(userService);
    injectMembersBindings.add(contextService);
    injectMembersBindings.add(trackingService);
    injectMembersBindings.add(helpshiftWrapper);
    injectMembersBindings.add(cachedRequestService);
    injectMembersBindings.add(diskBasedCache);
    injectMembersBindings.add(promiseRequestQueue);
    injectMembersBindings.add(requestHeadersInjector);
    injectMembersBindings.add(deferredManager);
    injectMembersBindings.add(requestQueue);
    injectMembersBindings.add(uiLifecycleHelper);
    injectMembersBindings.add(facebookHelper);
    injectMembersBindings.add(safetyNetCollector);
    injectMembersBindings.add(eventsService);
    injectMembersBindings.add(localObjectStore);
  }

  @Override
  public RecargaApplication get() {
    // The application is built with its plain constructor, so every dependency arrives through
    // injectMembers and none through the constructor.
    RecargaApplication result = new RecargaApplication();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(RecargaApplication object) {
    // Each get() call hands back whatever its own binding yields: a shared instance for a
    // singleton binding, a new one otherwise. Fields are assigned in declaration order, and an
    // exception from one binding leaves the later fields unset.
    object.authenticationService = authenticationService.get();
    object.preferencesService = preferencesService.get();
    object.notificationService = notificationService.get();
    object.routerService = routerService.get();
    object.errorService = errorService.get();
    object.userService = userService.get();
    object.contextService = contextService.get();
    object.trackingService = trackingService.get();
    object.helpshiftWrapper = helpshiftWrapper.get();
    object.cachedRequestService = cachedRequestService.get();
    object.diskBasedCache = diskBasedCache.get();
    object.promiseRequestQueue = promiseRequestQueue.get();
    object.requestHeadersInjector = requestHeadersInjector.get();
    object.deferredManager = deferredManager.get();
    object.requestQueue = requestQueue.get();
    object.uiLifecycleHelper = uiLifecycleHelper.get();
    object.facebookHelper = facebookHelper.get();
    object.safetyNetCollector = safetyNetCollector.get();
    object.eventsService = eventsService.get();
    object.localObjectStore = localObjectStore.get();
  }
}

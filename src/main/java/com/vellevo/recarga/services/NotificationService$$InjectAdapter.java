/*
 * Provides the dependency-injection binding that builds and fills in `NotificationService` from
 * keys resolved through a `Linker`. `attach` must run first: it looks up one binding per
 * dependency, and the `get` and `injectMembers` methods read those bindings. `getDependencies`
 * reports the four constructor inputs separately from the five injected fields and the
 * superclass's member injection. `get` calls the constructor with the four provided values and
 * then runs `injectMembers`. `injectMembers` sets the fields and then hands the object to the
 * superclass binding, so inherited `@Inject` members are filled last.
 */
package com.vellevo.recarga.services;

import android.content.Context;

import com.android.volley.toolbox.ImageLoader;
import com.obvatia.android.objectstore.CachedObjectStore;
import com.vellevo.recarga.services.events.RecargaEventsService;
import com.vellevo.recarga.util.HelpshiftWrapper;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import org.jdeferred.android.AndroidDeferredManager;

public final class NotificationService$$InjectAdapter extends Binding<NotificationService> {
  private Binding<Context> contextBinding;
  private Binding<TrackingService> trackingServiceBinding;
  private Binding<PreferencesService> preferencesServiceBinding;
  private Binding<ImageLoader> imageLoaderBinding;
  private Binding<NetworkHealthService> networkHealthServiceBinding;
  private Binding<HelpshiftWrapper> helpshiftWrapperBinding;
  private Binding<AndroidDeferredManager> deferredManagerBinding;
  private Binding<CachedObjectStore> localObjectStoreBinding;
  private Binding<RecargaEventsService> eventsServiceBinding;
  private Binding<com.obvatia.android.services.NotificationService> supertype;

  public NotificationService$$InjectAdapter() {
    // The provide key and the members key both name `NotificationService`; the `true` argument
    // marks the binding as singleton-scoped, matching the class's `@Singleton`.
    super("com.vellevo.recarga.services.NotificationService", "members/com.vellevo.recarga.services.NotificationService", true, NotificationService.class);
  }

  @Override
  public final void attach(Linker linker) {
    // Each request is made on behalf of `NotificationService` and uses this class's loader, so a
    // missing binding is reported against that class.
    contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context", NotificationService.class, getClass().getClassLoader());
    trackingServiceBinding = (Binding<TrackingService>) linker.requestBinding("com.vellevo.recarga.services.TrackingService", NotificationService.class, getClass().getClassLoader());
    preferencesServiceBinding = (Binding<PreferencesService>) linker.requestBinding("com.vellevo.recarga.services.PreferencesService", NotificationService.class, getClass().getClassLoader());
    imageLoaderBinding = (Binding<ImageLoader>) linker.requestBinding("com.android.volley.toolbox.ImageLoader", NotificationService.class, getClass().getClassLoader());
    networkHealthServiceBinding = (Binding<NetworkHealthService>) linker.requestBinding("com.vellevo.recarga.services.NetworkHealthService", NotificationService.class, getClass().getClassLoader());
    helpshiftWrapperBinding = (Binding<HelpshiftWrapper>) linker.requestBinding("com.vellevo.recarga.util.HelpshiftWrapper", NotificationService.class, getClass().getClassLoader());
    deferredManagerBinding = (Binding<AndroidDeferredManager>) linker.requestBinding("org.jdeferred.android.AndroidDeferredManager", NotificationService.class, getClass().getClassLoader());
    // The key carries the `@Named("localObjectStore")` qualifier, so only a `CachedObjectStore`
    // bound under that name satisfies it, not an unqualified one.
    localObjectStoreBinding = (Binding<CachedObjectStore>) linker.requestBinding("@javax.inject.Named(value=localObjectStore)/com.obvatia.android.objectstore.CachedObjectStore", NotificationService.class, getClass().getClassLoader());
    eventsServiceBinding = (Binding<RecargaEventsService>) linker.requestBinding("com.vellevo.recarga.services.events.RecargaEventsService", NotificationService.class, getClass().getClassLoader());
    // The `members/` key asks for the superclass's field-injection binding rather than a way to
    // construct it, so it is used only through `injectMembers`.
    supertype = (Binding<com.obvatia.android.services.NotificationService>) linker.requestBinding("members/com.obvatia.android.services.NotificationService", NotificationService.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The four bindings added to `getBindings` are the constructor arguments in `get`; the rest go
    // to `injectMembersBindings` because they are only needed when fields are set.
    getBindings.add(contextBinding);
    getBindings.add(trackingServiceBinding);
    getBindings.add(preferencesServiceBinding);
    getBindings.add(imageLoaderBinding);
    injectMembersBindings.add(networkHealthServiceBinding);
    injectMembersBindings.add(helpshiftWrapperBinding);
    injectMembersBindings.add(deferredManagerBinding);
    injectMembersBindings.add(localObjectStoreBinding);
    injectMembersBindings.add(eventsServiceBinding);
    injectMembersBindings.add(supertype);
  }

  @Override
  public final NotificationService get() {
    // The argument order must match the constructor `(Context, TrackingService,
    // PreferencesService, ImageLoader)`.
    NotificationService result = new NotificationService(contextBinding.get(), trackingServiceBinding.get(), preferencesServiceBinding.get(), imageLoaderBinding.get());
    // Runs after construction, so the injected fields are still null while the constructor body
    // executes.
    injectMembers(result);
    return result;
  }

  @Override
  public final void injectMembers(NotificationService object) {
    object.networkHealthService = networkHealthServiceBinding.get();
    object.helpshiftWrapper = helpshiftWrapperBinding.get();
    object.deferredManager = deferredManagerBinding.get();
    object.localObjectStore = localObjectStoreBinding.get();
    object.eventsService = eventsServiceBinding.get();
    // Runs after the subclass fields are set, so anything the superclass injects sees those fields
    // already filled.
    supertype.injectMembers(object);
  }

}

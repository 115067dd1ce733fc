/*
 * Builds and injects UserService instances for Dagger's object graph. attach must run first: it
 * asks the Linker for one binding per constructor argument and per injected field, plus the
 * members binding of AbstractRefreshService. getDependencies reports the constructor bindings as
 * provision dependencies and the field and supertype bindings as member-injection dependencies.
 * get constructs the service from the nine constructor bindings and then calls injectMembers,
 * which assigns the ten fields and finally lets the supertype binding fill the inherited members.
 */
package com.vellevo.recarga.services;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.obvatia.android.activities.UiLifecycleHelper;
import com.obvatia.android.cache.CachedRequestService;
import com.obvatia.android.objectstore.CachedObjectStore;
import com.path.android.jobqueue.JobManager;
import com.vellevo.recarga.services.events.RecargaEventsService;
import com.vellevo.recarga.services.ssc.SecuritySignalsCollector;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import org.jdeferred.android.AndroidDeferredManager;

/**
 * Keys follow Dagger's convention: the plain class name for provision and a members/ prefix for
 * member injection.
 */
public final class UserService$$InjectAdapter extends Binding<UserService> {
  /**
   * Bindings for the nine constructor arguments, filled in by attach and read by get in this
   * order.
   */
  private Binding<Context> contextCtorBinding;
  private Binding<RequestQueue> requestQueueCtorBinding;
  private Binding<CachedRequestService> cachedRequestServiceCtorBinding;
  private Binding<TrackingService> trackingServiceCtorBinding;
  private Binding<PreferencesService> preferencesServiceCtorBinding;
  private Binding<ContextService> contextServiceCtorBinding;
  private Binding<NotificationService> notificationServiceCtorBinding;
  private Binding<UiLifecycleHelper> uiLifecycleHelperCtorBinding;
  private Binding<JobManager> jobManagerCtorBinding;
  /**
   * Bindings for fields that are assigned after construction.
   */
  private Binding<String> baseUriBinding;
  private Binding<String> tokenizerBaseUriBinding;
  /**
   * CachedRequestService and UiLifecycleHelper are each requested twice, once as a constructor
   * argument and once as a field, so both the argument and the field get a value.
   */
  private Binding<CachedRequestService> cachedRequestServiceMemberBinding;
  private Binding<PhoneNumberService> phoneNumberServiceBinding;
  private Binding<AndroidDeferredManager> deferredManagerBinding;
  private Binding<UiLifecycleHelper> uiLifecycleHelperMemberBinding;
  private Binding<SecuritySignalsCollector> securitySignalsCollectorBinding;
  private Binding<PermissionsService> permissionsServiceBinding;
  private Binding<RecargaEventsService> eventsServiceBinding;
  private Binding<CachedObjectStore> localObjectStoreBinding;
  /**
   * Members-only binding of the superclass, used to inject inherited fields and never to construct
   * anything.
   */
  private Binding<AbstractRefreshService> supertypeBinding;

  public UserService$$InjectAdapter() {
    // The true argument marks the binding as a singleton, so the graph shares one UserService.
    super("com.vellevo.recarga.services.UserService", "members/com.vellevo.recarga.services.UserService", true, UserService.class);
  }
  @Override
  public void attach(Linker linker) {
    // Each request passes UserService as requiredBy, so errors about a missing binding point here.
    // The cast is unchecked because the Linker returns a binding of unknown type.
    contextCtorBinding = (Binding<Context>) linker.requestBinding("android.content.Context", UserService.class, getClass().getClassLoader());
    requestQueueCtorBinding = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", UserService.class, getClass().getClassLoader());
    cachedRequestServiceCtorBinding = (Binding<CachedRequestService>) linker.requestBinding("com.obvatia.android.cache.CachedRequestService", UserService.class, getClass().getClassLoader());
    trackingServiceCtorBinding = (Binding<TrackingService>) linker.requestBinding("com.vellevo.recarga.services.TrackingService", UserService.class, getClass().getClassLoader());
    preferencesServiceCtorBinding = (Binding<PreferencesService>) linker.requestBinding("com.vellevo.recarga.services.PreferencesService", UserService.class, getClass().getClassLoader());
    contextServiceCtorBinding = (Binding<ContextService>) linker.requestBinding("com.vellevo.recarga.services.ContextService", UserService.class, getClass().getClassLoader());
    notificationServiceCtorBinding = (Binding<NotificationService>) linker.requestBinding("com.vellevo.recarga.services.NotificationService", UserService.class, getClass().getClassLoader());
    uiLifecycleHelperCtorBinding = (Binding<UiLifecycleHelper>) linker.requestBinding("com.obvatia.android.activities.UiLifecycleHelper", UserService.class, getClass().getClassLoader());
    jobManagerCtorBinding = (Binding<JobManager>) linker.requestBinding("com.path.android.jobqueue.JobManager", UserService.class, getClass().getClassLoader());
    // Named keys carry the qualifier as a prefix, so these resolve only to Strings bound under
    // @Named baseUri and tokenizerBaseUri.
    baseUriBinding = (Binding<String>) linker.requestBinding("@javax.inject.Named(value=baseUri)/java.lang.String", UserService.class, getClass().getClassLoader());
    tokenizerBaseUriBinding = (Binding<String>) linker.requestBinding("@javax.inject.Named(value=tokenizerBaseUri)/java.lang.String", UserService.class, getClass().getClassLoader());
    cachedRequestServiceMemberBinding = (Binding<CachedRequestService>) linker.requestBinding("com.obvatia.android.cache.CachedRequestService", UserService.class, getClass().getClassLoader());
    phoneNumberServiceBinding = (Binding<PhoneNumberService>) linker.requestBinding("com.vellevo.recarga.services.PhoneNumberService", UserService.class, getClass().getClassLoader());
    deferredManagerBinding = (Binding<AndroidDeferredManager>) linker.requestBinding("org.jdeferred.android.AndroidDeferredManager", UserService.class, getClass().getClassLoader());
    uiLifecycleHelperMemberBinding = (Binding<UiLifecycleHelper>) linker.requestBinding("com.obvatia.android.activities.UiLifecycleHelper", UserService.class, getClass().getClassLoader());
    securitySignalsCollectorBinding = (Binding<SecuritySignalsCollector>) linker.requestBinding("com.vellevo.recarga.services.ssc.SecuritySignalsCollector", UserService.class, getClass().getClassLoader());
    permissionsServiceBinding = (Binding<PermissionsService>) linker.requestBinding("com.vellevo.recarga.services.PermissionsService", UserService.class, getClass().getClassLoader());
    eventsServiceBinding = (Binding<RecargaEventsService>) linker.requestBinding("com.vellevo.recarga.services.events.RecargaEventsService", UserService.class, getClass().getClassLoader());
    // The store is qualified as localObjectStore, so an unqualified CachedObjectStore binding does
    // not satisfy this key.
    localObjectStoreBinding = (Binding<CachedObjectStore>) linker.requestBinding("@javax.inject.Named(value=localObjectStore)/com.obvatia.android.objectstore.CachedObjectStore", UserService.class, getClass().getClassLoader());
    // The arguments false and true request the superclass members binding without requiring it to
    // have injections and as a library binding, so a superclass with nothing to inject still
    // links.
    supertypeBinding = (Binding<AbstractRefreshService>) linker.requestBinding("members/com.vellevo.recarga.services.AbstractRefreshService", UserService.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor bindings go in getBindings and field and supertype bindings in
    // injectMembersBindings, mirroring how get and injectMembers use them.
    getBindings.add(contextCtorBinding);
    getBindings.add(requestQueueCtorBinding);
    getBindings.add(cachedRequestServiceCtorBinding);
    getBindings.add(trackingServiceCtorBinding);
    getBindings.add(preferencesServiceCtorBinding);
    getBindings.add(contextServiceCtorBinding);
    getBindings.add(notificationServiceCtorBinding);
    getBindings.add(uiLifecycleHelperCtorBinding);
    getBindings.add(jobManagerCtorBinding);
    injectMembersBindings.add(baseUriBinding);
    injectMembersBindings.add(tokenizerBaseUriBinding);
    injectMembersBindings.add(cachedRequestServiceMemberBinding);
    injectMembersBindings.add(phoneNumberServiceBinding);
    injectMembersBindings.add(deferredManagerBinding);
    injectMembersBindings.add(uiLifecycleHelperMemberBinding);
    injectMembersBindings.add(securitySignalsCollectorBinding);
    injectMembersBindings.add(permissionsServiceBinding);
    injectMembersBindings.add(eventsServiceBinding);
    injectMembersBindings.add(localObjectStoreBinding);
    injectMembersBindings.add(supertypeBinding);
  }

  @Override
  public UserService get() {
    // Arguments are resolved in the UserService constructor's parameter order.
    UserService result = new UserService(contextCtorBinding.get(), requestQueueCtorBinding.get(), cachedRequestServiceCtorBinding.get(), trackingServiceCtorBinding.get(), preferencesServiceCtorBinding.get(), contextServiceCtorBinding.get(), notificationServiceCtorBinding.get(), uiLifecycleHelperCtorBinding.get(), jobManagerCtorBinding.get());
    // Fields are injected only after the constructor returns, so the constructor cannot rely on
    // baseUri or the other injected fields.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(UserService object) {
    // Fields are assigned directly from this package, so they cannot be private in UserService.
    object.baseUri = baseUriBinding.get();
    object.tokenizerBaseUri = tokenizerBaseUriBinding.get();
    object.cachedRequestService = cachedRequestServiceMemberBinding.get();
    object.phoneNumberService = phoneNumberServiceBinding.get();
    object.deferredManager = deferredManagerBinding.get();
    object.uiLifecycleHelper = uiLifecycleHelperMemberBinding.get();
    object.securitySignalsCollector = securitySignalsCollectorBinding.get();
    object.permissionsService = permissionsServiceBinding.get();
    object.eventsService = eventsServiceBinding.get();
    object.localObjectStore = localObjectStoreBinding.get();
    // Inherited fields are injected last, after UserService's own fields.
    supertypeBinding.injectMembers(object);
  }
}

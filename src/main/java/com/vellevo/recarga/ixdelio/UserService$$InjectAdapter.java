/*
 * Registers the ixdelio-package UserService in a Dagger 1 graph as a singleton. attach looks up
 * seven constructor bindings, one field binding and the UsersService members binding by key, and
 * getDependencies reports them so the graph can check them. get constructs the service, then
 * injectMembers sets recargaUserService and lets the UsersService members binding fill the
 * parent's fields. attach has to run first, since every other method reads the bindings it stores.
 */
package com.vellevo.recarga.ixdelio;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.ixdelio.android.lib.services.TrackingService;
import com.ixdelio.android.lib.services.UsersService;
import com.obvatia.android.activities.UiLifecycleHelper;
import com.obvatia.android.cache.CachedRequestService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class UserService$$InjectAdapter extends Binding<UserService> {
  private Binding<Context> parameter_context;
  private Binding<RequestQueue> parameter_requestQueue;
  private Binding<CachedRequestService> parameter_cachedRequestService;
  private Binding<TrackingService> parameter_trackingService;
  private Binding<com.ixdelio.android.lib.services.PreferencesService> parameter_preferencesService;
  /**
   * parameter_recargaUserService and field_recargaUserService share one key, so the field is set
   * by the constructor and again by injectMembers.
   */
  private Binding<com.vellevo.recarga.services.UserService> parameter_recargaUserService;
  /**
   * Fills the constructor's last parameter, named loadingIndicator, from the UiLifecycleHelper
   * key.
   */
  private Binding<UiLifecycleHelper> parameter_loadingIndicator;
  private Binding<com.vellevo.recarga.services.UserService> field_recargaUserService;
  private Binding<UsersService> supertype;

  public UserService$$InjectAdapter() {
    // true makes this a singleton binding, matching @Singleton on UserService, and
    // UserService.class is recorded as the requester.
    super("com.vellevo.recarga.ixdelio.UserService", "members/com.vellevo.recarga.ixdelio.UserService", true, UserService.class);
  }

  @Override
  public void attach(Linker linker) {
    parameter_context = (Binding<Context>) linker.requestBinding("android.content.Context", UserService.class, getClass().getClassLoader());
    parameter_requestQueue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", UserService.class, getClass().getClassLoader());
    parameter_cachedRequestService = (Binding<CachedRequestService>) linker.requestBinding("com.obvatia.android.cache.CachedRequestService", UserService.class, getClass().getClassLoader());
    parameter_trackingService = (Binding<TrackingService>) linker.requestBinding("com.ixdelio.android.lib.services.TrackingService", UserService.class, getClass().getClassLoader());
    // The library PreferencesService is requested by its fully qualified name, which is a separate
    // key from any same-package preferences type.
    parameter_preferencesService = (Binding<com.ixdelio.android.lib.services.PreferencesService>) linker.requestBinding("com.ixdelio.android.lib.services.PreferencesService", UserService.class, getClass().getClassLoader());
    parameter_recargaUserService = (Binding<com.vellevo.recarga.services.UserService>) linker.requestBinding("com.vellevo.recarga.services.UserService", UserService.class, getClass().getClassLoader());
    parameter_loadingIndicator = (Binding<UiLifecycleHelper>) linker.requestBinding("com.obvatia.android.activities.UiLifecycleHelper", UserService.class, getClass().getClassLoader());
    field_recargaUserService = (Binding<com.vellevo.recarga.services.UserService>) linker.requestBinding("com.vellevo.recarga.services.UserService", UserService.class, getClass().getClassLoader());
    // Members-only binding of the UsersService superclass, which injectMembers uses to fill the
    // fields the parent declares.
    supertype = (Binding<UsersService>) linker.requestBinding("members/com.ixdelio.android.lib.services.UsersService", UserService.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor bindings go into getBindings, and the field and supertype bindings go into
    // injectMembersBindings, so the graph can check both sets before building an instance.
    getBindings.add(parameter_context);
    getBindings.add(parameter_requestQueue);
    getBindings.add(parameter_cachedRequestService);
    getBindings.add(parameter_trackingService);
    getBindings.add(parameter_preferencesService);
    getBindings.add(parameter_recargaUserService);
    getBindings.add(parameter_loadingIndicator);
    injectMembersBindings.add(field_recargaUserService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public UserService get() {
    // Arguments follow the constructor's order: context, queue, cache, tracking, preferences,
    // recarga user service, then loading indicator.
    UserService result = new UserService(parameter_context.get(), parameter_requestQueue.get(), parameter_cachedRequestService.get(), parameter_trackingService.get(), parameter_preferencesService.get(), parameter_recargaUserService.get(), parameter_loadingIndicator.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(UserService object) {
    object.recargaUserService = field_recargaUserService.get();
    // Superclass members are injected after this class's own field is set.
    supertype.injectMembers(object);
  }

}

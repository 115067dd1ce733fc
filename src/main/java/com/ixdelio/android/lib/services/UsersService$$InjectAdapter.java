/*
 * Dagger 1 binding that builds UsersService. attach looks up the six constructor dependencies and
 * the members binding of AbstractSecureService, and getDependencies reports them to the graph. get
 * calls the constructor with the resolved instances and then lets the superclass binding inject
 * its @Inject fields. attach must run before get or injectMembers, since both dereference the
 * bindings it fills.
 */
package com.ixdelio.android.lib.services;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.obvatia.android.activities.UiLifecycleHelper;
import com.obvatia.android.cache.CachedRequestService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class UsersService$$InjectAdapter extends Binding<UsersService> {
  private Binding<Context> context;
  private Binding<RequestQueue> requestQueue;
  private Binding<CachedRequestService> cachedRequestService;
  private Binding<TrackingService> trackingService;
  private Binding<PreferencesService> preferencesService;
  private Binding<UiLifecycleHelper> loadingIndicator;
  private Binding<AbstractSecureService> supertype;

  public UsersService$$InjectAdapter() {
    // The third argument true marks the binding as singleton, matching the @Singleton annotation
    // on UsersService, so the graph reuses one instance.
    super("com.ixdelio.android.lib.services.UsersService", "members/com.ixdelio.android.lib.services.UsersService", true, UsersService.class);
  }

  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", UsersService.class, getClass().getClassLoader());
    requestQueue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", UsersService.class, getClass().getClassLoader());
    cachedRequestService = (Binding<CachedRequestService>) linker.requestBinding("com.obvatia.android.cache.CachedRequestService", UsersService.class, getClass().getClassLoader());
    trackingService = (Binding<TrackingService>) linker.requestBinding("com.ixdelio.android.lib.services.TrackingService", UsersService.class, getClass().getClassLoader());
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.ixdelio.android.lib.services.PreferencesService", UsersService.class, getClass().getClassLoader());
    loadingIndicator = (Binding<UiLifecycleHelper>) linker.requestBinding("com.obvatia.android.activities.UiLifecycleHelper", UsersService.class, getClass().getClassLoader());
    // The "members/" key requests the field-injection binding of the superclass rather than a way
    // to construct one, so it only fills fields on an existing object.
    supertype = (Binding<AbstractSecureService>) linker.requestBinding("members/com.ixdelio.android.lib.services.AbstractSecureService", UsersService.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor arguments are reported as get dependencies, while the supertype goes only into
    // injectMembersBindings because it is used solely to inject fields.
    getBindings.add(context);
    getBindings.add(requestQueue);
    getBindings.add(cachedRequestService);
    getBindings.add(trackingService);
    getBindings.add(preferencesService);
    getBindings.add(loadingIndicator);
    injectMembersBindings.add(supertype);
  }

  @Override
  public UsersService get() {
    // Argument order must match the UsersService constructor's parameter order, since all the
    // bound types are passed positionally.
    UsersService result = new UsersService(context.get(), requestQueue.get(), cachedRequestService.get(), trackingService.get(), preferencesService.get(), loadingIndicator.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(UsersService object) {
    supertype.injectMembers(object);
  }
}

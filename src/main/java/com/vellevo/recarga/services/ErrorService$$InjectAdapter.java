/*
 * Dagger binding that builds the singleton ErrorService through its four-argument constructor.
 * attach first resolves the context, tracking, lifecycle-helper and preferences bindings. It also
 * resolves a members binding for the base error service, which get applies to the new instance
 * through injectMembers. The constructor bindings and the parent binding go into separate
 * dependency sets. attach must run before get, because every binding here is null until then.
 */
package com.vellevo.recarga.services;

import android.content.Context;

import com.obvatia.android.activities.UiLifecycleHelper;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ErrorService$$InjectAdapter extends Binding<ErrorService> {
  private Binding<Context> context;
  private Binding<TrackingService> trackingService;
  private Binding<UiLifecycleHelper> uiLifecycleHelper;
  private Binding<PreferencesService> preferencesService;
  private Binding<com.obvatia.android.services.ErrorService> supertype;

  public ErrorService$$InjectAdapter() {
    // The third argument is true, which marks the binding as a singleton, so the graph keeps one
    // shared ErrorService.
    super("com.vellevo.recarga.services.ErrorService", "members/com.vellevo.recarga.services.ErrorService", true, ErrorService.class);
  }

  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", ErrorService.class, getClass().getClassLoader());
    trackingService = (Binding<TrackingService>) linker.requestBinding("com.vellevo.recarga.services.TrackingService", ErrorService.class, getClass().getClassLoader());
    uiLifecycleHelper = (Binding<UiLifecycleHelper>) linker.requestBinding("com.obvatia.android.activities.UiLifecycleHelper", ErrorService.class, getClass().getClassLoader());
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.vellevo.recarga.services.PreferencesService", ErrorService.class, getClass().getClassLoader());
    // The key carries the members/ prefix, so this binding injects the parent class's fields into
    // an existing object and does not create one; the trailing flags are passed along to the
    // linker.
    supertype = (Binding<com.obvatia.android.services.ErrorService>) linker.requestBinding("members/com.obvatia.android.services.ErrorService", ErrorService.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectMembersBindings, Set<Binding<?>> injectedMembers) {
    // The four bindings fed to the constructor are reported in the first set and the parent's
    // members binding in the second.
    injectMembersBindings.add(context);
    injectMembersBindings.add(trackingService);
    injectMembersBindings.add(uiLifecycleHelper);
    injectMembersBindings.add(preferencesService);
    injectedMembers.add(supertype);
  }

  @Override
  public ErrorService get() {
    // All four dependencies are read from their bindings when the object is constructed, and then
    // the inherited fields are filled.
    ErrorService result = new ErrorService(context.get(), trackingService.get(), uiLifecycleHelper.get(), preferencesService.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ErrorService object) {
    // This class declares no injected fields of its own, so members injection only delegates to
    // the parent class's binding.
    supertype.injectMembers(object);
  }

}

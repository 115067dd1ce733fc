/*
 * Builds PhoneNumberService instances for Dagger and fills their injected fields. attach asks the
 * linker for a binding for each of the five dependencies, getDependencies reports those bindings,
 * and get or injectMembers then reads each one. attach must run before get or injectMembers,
 * because both read the binding fields that attach sets.
 */
package com.vellevo.recarga.services;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import org.jdeferred.android.AndroidDeferredManager;

public final class PhoneNumberService$$InjectAdapter extends Binding<PhoneNumberService> {
  private Binding<Context> context;
  private Binding<TrackingService> trackingService;
  private Binding<PreferencesService> preferencesService;
  private Binding<ContextService> contextService;
  private Binding<AndroidDeferredManager> deferredManager;

  public PhoneNumberService$$InjectAdapter() {
    // Registers under both a provide key and a members key, and the true flag marks the binding as
    // a singleton, matching the @Singleton annotation on the service.
    super("com.vellevo.recarga.services.PhoneNumberService", "members/com.vellevo.recarga.services.PhoneNumberService", true, PhoneNumberService.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each binding is resolved through the linker, using this class's loader, and stored here;
    // until attach runs, these fields are null.
    context = (Binding<Context>) linker.requestBinding("android.content.Context", PhoneNumberService.class, getClass().getClassLoader());
    trackingService = (Binding<TrackingService>) linker.requestBinding("com.vellevo.recarga.services.TrackingService", PhoneNumberService.class, getClass().getClassLoader());
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.vellevo.recarga.services.PreferencesService", PhoneNumberService.class, getClass().getClassLoader());
    contextService = (Binding<ContextService>) linker.requestBinding("com.vellevo.recarga.services.ContextService", PhoneNumberService.class, getClass().getClassLoader());
    deferredManager = (Binding<AndroidDeferredManager>) linker.requestBinding("org.jdeferred.android.AndroidDeferredManager", PhoneNumberService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five bindings are member-injection dependencies, because the service gets them through
    // fields, not constructor arguments.
    injectMembersBindings.add(context);
    injectMembersBindings.add(trackingService);
    injectMembersBindings.add(preferencesService);
    injectMembersBindings.add(contextService);
    injectMembersBindings.add(deferredManager);
  }

  @Override
  public PhoneNumberService get() {
    // The no-arg constructor runs first, and then every field is filled, so a caller never
    // receives a half-built instance.
    PhoneNumberService result = new PhoneNumberService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PhoneNumberService object) {
    object.context = context.get();
    object.trackingService = trackingService.get();
    object.preferencesService = preferencesService.get();
    object.contextService = contextService.get();
    object.deferredManager = deferredManager.get();
  }
}

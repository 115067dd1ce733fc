/*
 * Dagger binding that builds FacebookHelper through its injected constructor. attach looks up
 * bindings for Context, TrackingService and PreferencesService by their fully qualified names, and
 * getDependencies reports those three to the graph. get then calls the constructor with each
 * binding's instance. attach must run before get, because the three fields are null until then.
 */
package com.vellevo.recarga.facebook;

import android.content.Context;

import com.obvatia.android.services.TrackingService;
import com.vellevo.recarga.services.PreferencesService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class FacebookHelper$$InjectAdapter extends Binding<FacebookHelper> {
  private Binding<Context> context;
  private Binding<TrackingService> trackingService;
  private Binding<PreferencesService> preferencesService;

  public FacebookHelper$$InjectAdapter() {
    // The true argument marks the binding as a singleton, matching @Singleton on FacebookHelper.
    // The key strings must change if the class is renamed or moved.
    super("com.vellevo.recarga.facebook.FacebookHelper", "members/com.vellevo.recarga.facebook.FacebookHelper", true, FacebookHelper.class);
  }

  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", FacebookHelper.class, getClass().getClassLoader());
    trackingService = (Binding<TrackingService>) linker.requestBinding("com.obvatia.android.services.TrackingService", FacebookHelper.class, getClass().getClassLoader());
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.vellevo.recarga.services.PreferencesService", FacebookHelper.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
    getBindings.add(trackingService);
    getBindings.add(preferencesService);
  }

  @Override
  public FacebookHelper get() {
    return new FacebookHelper(context.get(), trackingService.get(), preferencesService.get());
  }
}

/*
 * Dagger binding that creates CreditCheckerIntentService instances and fills their four injected
 * service fields. attach has to run first, resolving each service binding by its class-name key.
 * getDependencies reports the four bindings to the graph, and get builds a fresh instance and
 * passes it to injectMembers, which assigns each binding's current value to the matching
 * package-visible field.
 */
package com.vellevo.recarga.notification;

import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.NotificationService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.TrackingService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CreditCheckerIntentService$$InjectAdapter extends Binding<CreditCheckerIntentService> {
  private Binding<NotificationService> notificationService;
  private Binding<ContextService> contextService;
  private Binding<TrackingService> trackingService;
  private Binding<PreferencesService> preferencesService;

  public CreditCheckerIntentService$$InjectAdapter() {
    // false marks the binding as not a singleton, so each get creates a new service object.
    super("com.vellevo.recarga.notification.CreditCheckerIntentService", "members/com.vellevo.recarga.notification.CreditCheckerIntentService", false, CreditCheckerIntentService.class);
  }

  @Override public final void attach(Linker linker) {
    // CreditCheckerIntentService is named as the requester of each binding, and this adapter's
    // class loader is used to load them.
    notificationService = (Binding<NotificationService>) linker.requestBinding("com.vellevo.recarga.services.NotificationService", CreditCheckerIntentService.class, getClass().getClassLoader());
    contextService = (Binding<ContextService>) linker.requestBinding("com.vellevo.recarga.services.ContextService", CreditCheckerIntentService.class, getClass().getClassLoader());
    trackingService = (Binding<TrackingService>) linker.requestBinding("com.vellevo.recarga.services.TrackingService", CreditCheckerIntentService.class, getClass().getClassLoader());
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.vellevo.recarga.services.PreferencesService", CreditCheckerIntentService.class, getClass().getClassLoader());
  }

  @Override public final void getDependencies(Set<Binding<?>> injectables, Set<Binding<?>> dependencies) {
    dependencies.add(notificationService);
    dependencies.add(contextService);
    dependencies.add(trackingService);
    dependencies.add(preferencesService);
  }

  @Override public final CreditCheckerIntentService get() {
    CreditCheckerIntentService result = new CreditCheckerIntentService();
    injectMembers(result);
    return result;
  }

  /**
   * Reads each binding's value with get, so attach must already have filled the binding fields.
   */
  @Override public final void injectMembers(CreditCheckerIntentService object) {
    object.notificationService = notificationService.get();
    object.contextService = contextService.get();
    object.trackingService = trackingService.get();
    object.preferencesService = preferencesService.get();
  }
}

/*
 * Dagger binding that creates GcmIntentService instances and injects their single
 * NotificationService field. attach resolves that binding by its class-name key and must run
 * before get or injectMembers. get builds a new instance each time, and injectMembers assigns the
 * binding's value to the package-visible field.
 */
package com.vellevo.recarga.notification;

import com.vellevo.recarga.services.NotificationService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class GcmIntentService$$InjectAdapter extends Binding<GcmIntentService> {
  private Binding<NotificationService> notificationService;

  public GcmIntentService$$InjectAdapter() {
    // false marks the binding as not a singleton.
    super("com.vellevo.recarga.notification.GcmIntentService", "members/com.vellevo.recarga.notification.GcmIntentService", false, GcmIntentService.class);
  }

  @Override public final void attach(Linker linker) {
    notificationService = (Binding<NotificationService>) linker.requestBinding("com.vellevo.recarga.services.NotificationService", GcmIntentService.class, getClass().getClassLoader());
  }

  @Override public final void getDependencies(Set<Binding<?>> injectables, Set<Binding<?>> dependencies) {
    dependencies.add(notificationService);
  }

  @Override public final GcmIntentService get() {
    GcmIntentService result = new GcmIntentService();
    injectMembers(result);
    return result;
  }

  @Override public final void injectMembers(GcmIntentService object) {
    object.notificationService = notificationService.get();
  }
}

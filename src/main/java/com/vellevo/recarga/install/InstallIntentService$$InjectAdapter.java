/*
 * Dagger binding that creates InstallIntentService instances and fills their five injected service
 * fields. attach must run first: it resolves a binding for each service by its class-name key.
 * getDependencies then reports those five to the graph, and get builds a new instance and hands it
 * to injectMembers. injectMembers copies each binding's value straight into the package-visible
 * fields, so calling get or injectMembers before attach fails on the still-null binding fields.
 */
package com.vellevo.recarga.install;

import com.vellevo.recarga.services.NotificationService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.RouterService;
import com.vellevo.recarga.services.TrackingService;
import com.vellevo.recarga.services.UserService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class InstallIntentService$$InjectAdapter extends Binding<InstallIntentService> {
  private Binding<TrackingService> trackingService;
  private Binding<PreferencesService> preferencesService;
  private Binding<NotificationService> notificationService;
  private Binding<RouterService> routerService;
  private Binding<UserService> userService;

  public InstallIntentService$$InjectAdapter() {
    // Passes the provide key, the members key, false so the binding is not a singleton and each
    // get builds a new service, and the class that requires the binding.
    super("com.vellevo.recarga.install.InstallIntentService", "members/com.vellevo.recarga.install.InstallIntentService", false, InstallIntentService.class);
  }

  @Override public final void attach(Linker linker) {
    // Keys are fully qualified class names; InstallIntentService is named as the requester, and
    // this adapter's class loader is used to find the bindings.
    trackingService = (Binding<TrackingService>) linker.requestBinding("com.vellevo.recarga.services.TrackingService", InstallIntentService.class, getClass().getClassLoader());
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.vellevo.recarga.services.PreferencesService", InstallIntentService.class, getClass().getClassLoader());
    notificationService = (Binding<NotificationService>) linker.requestBinding("com.vellevo.recarga.services.NotificationService", InstallIntentService.class, getClass().getClassLoader());
    routerService = (Binding<RouterService>) linker.requestBinding("com.vellevo.recarga.services.RouterService", InstallIntentService.class, getClass().getClassLoader());
    userService = (Binding<UserService>) linker.requestBinding("com.vellevo.recarga.services.UserService", InstallIntentService.class, getClass().getClassLoader());
  }

  /**
   * Only the dependency set is filled; nothing is added to injectables.
   */
  @Override public final void getDependencies(Set<Binding<?>> injectables, Set<Binding<?>> dependencies) {
    dependencies.add(trackingService);
    dependencies.add(preferencesService);
    dependencies.add(notificationService);
    dependencies.add(routerService);
    dependencies.add(userService);
  }

  @Override public final InstallIntentService get() {
    InstallIntentService result = new InstallIntentService();
    injectMembers(result);
    return result;
  }

  @Override public final void injectMembers(InstallIntentService object) {
    object.trackingService = trackingService.get();
    object.preferencesService = preferencesService.get();
    object.notificationService = notificationService.get();
    object.routerService = routerService.get();
    object.userService = userService.get();
  }
}

/*
 * Lets Dagger create PackageInstallIntentService objects and inject their preferences, user,
 * context and notification services. attach looks up the four bindings from the Linker, and
 * getDependencies declares them as field dependencies. get and injectMembers then read each
 * binding and assign the package-visible fields. injectMembers relies on attach having already
 * run; otherwise each binding field is still null.
 */
package com.vellevo.recarga.notification;

import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.NotificationService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.UserService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PackageInstallIntentService$$InjectAdapter extends Binding<PackageInstallIntentService> {
    private Binding<PreferencesService> preferencesService;
    private Binding<UserService> userService;
    private Binding<ContextService> contextService;
    private Binding<NotificationService> notificationService;

    public PackageInstallIntentService$$InjectAdapter() {
        // Provide key and members key both name the service class. The singleton flag is false, so
        // every get call constructs a separate instance.
        super("com.vellevo.recarga.notification.PackageInstallIntentService",
                "members/com.vellevo.recarga.notification.PackageInstallIntentService", false,
                PackageInstallIntentService.class);
    }

    @Override
    public final void attach(Linker linker) {
        // The requesting class is given as PackageInstallIntentService, and the key is resolved
        // with this adapter's class loader.
        preferencesService = (Binding<PreferencesService>) linker.requestBinding(
            "com.vellevo.recarga.services.PreferencesService", PackageInstallIntentService.class,
            getClass().getClassLoader());
        userService = (Binding<UserService>) linker.requestBinding(
            "com.vellevo.recarga.services.UserService", PackageInstallIntentService.class,
            getClass().getClassLoader());
        contextService = (Binding<ContextService>) linker.requestBinding(
            "com.vellevo.recarga.services.ContextService", PackageInstallIntentService.class,
            getClass().getClassLoader());
        notificationService = (Binding<NotificationService>) linker.requestBinding(
            "com.vellevo.recarga.services.NotificationService",
            PackageInstallIntentService.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only injectMembersBindings is filled, since no dependency is passed to a constructor.
        injectMembersBindings.add(preferencesService);
        injectMembersBindings.add(userService);
        injectMembersBindings.add(contextService);
        injectMembersBindings.add(notificationService);
    }

    @Override
    public final PackageInstallIntentService get() {
        // The default constructor is followed by the same field assignment used when an existing
        // object is injected.
        PackageInstallIntentService result = new PackageInstallIntentService();
        injectMembers(result);
        return result;
    }

    @Override
    public final void injectMembers(PackageInstallIntentService object) {
        // Assignment follows the order in which the bindings were requested. The value from each
        // get() may be new or shared, depending on that binding.
        object.preferencesService = preferencesService.get();
        object.userService = userService.get();
        object.contextService = contextService.get();
        object.notificationService = notificationService.get();
    }

}

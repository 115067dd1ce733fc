/*
 * Supplies Dagger with OngoingNotificationService instances and fills their four injected service
 * fields. attach resolves one binding per service key through the Linker, getDependencies reports
 * those bindings as members-injection dependencies, and get or injectMembers copies each binding's
 * value into the service's package-visible fields. attach has to run before get or injectMembers,
 * because until then the binding fields are null.
 */
package com.vellevo.recarga.notification;

import com.vellevo.recarga.services.ErrorService;
import com.vellevo.recarga.services.NotificationService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.TrackingService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class OngoingNotificationService$$InjectAdapter extends Binding<OngoingNotificationService> {
    private Binding<ErrorService> errorService;
    private Binding<TrackingService> trackingService;
    private Binding<NotificationService> notificationService;
    private Binding<PreferencesService> preferencesService;

    public OngoingNotificationService$$InjectAdapter() {
        // The first key names the provided type and the second the members-injection key. false
        // marks the binding as not singleton, so each get builds a new service.
        super("com.vellevo.recarga.notification.OngoingNotificationService",
                "members/com.vellevo.recarga.notification.OngoingNotificationService", false,
                OngoingNotificationService.class);
    }

    @Override
    public final void attach(Linker linker) {
        // Each request is made on behalf of OngoingNotificationService and passes this adapter's
        // class loader for resolving the key.
        errorService = (Binding<ErrorService>) linker.requestBinding(
            "com.vellevo.recarga.services.ErrorService", OngoingNotificationService.class,
            getClass().getClassLoader());
        trackingService = (Binding<TrackingService>) linker.requestBinding(
            "com.vellevo.recarga.services.TrackingService", OngoingNotificationService.class,
            getClass().getClassLoader());
        notificationService = (Binding<NotificationService>) linker.requestBinding(
            "com.vellevo.recarga.services.NotificationService", OngoingNotificationService.class,
            getClass().getClassLoader());
        preferencesService = (Binding<PreferencesService>) linker.requestBinding(
            "com.vellevo.recarga.services.PreferencesService", OngoingNotificationService.class,
            getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All four go into injectMembersBindings and none into getBindings, because the service
        // takes its services through fields rather than constructor parameters.
        injectMembersBindings.add(errorService);
        injectMembersBindings.add(trackingService);
        injectMembersBindings.add(notificationService);
        injectMembersBindings.add(preferencesService);
    }

    @Override
    public final OngoingNotificationService get() {
        // Builds with the no-argument constructor, then reuses injectMembers, so a provided
        // instance and one injected after creation get their fields filled the same way.
        OngoingNotificationService result = new OngoingNotificationService();
        injectMembers(result);
        return result;
    }

    @Override
    public final void injectMembers(OngoingNotificationService object) {
        // Fields are filled in the same order the bindings were attached. Each get() returns
        // whatever that binding provides, either a fresh or a shared object.
        object.errorService = errorService.get();
        object.trackingService = trackingService.get();
        object.notificationService = notificationService.get();
        object.preferencesService = preferencesService.get();
    }

}

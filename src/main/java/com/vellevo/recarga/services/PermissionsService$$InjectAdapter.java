/*
 * Supplies PermissionsService instances to a Dagger 1 object graph by filling the service's four
 * injected fields from bindings that the Linker resolves. attach must run before get or
 * injectMembers, because those methods read the Binding fields that attach assigns.
 * getDependencies reports the same four bindings so the graph can link them first. get builds the
 * service with its no-argument constructor and then sets the fields.
 */
package com.vellevo.recarga.services;

import com.vellevo.recarga.UiLifecycleHelper;
import com.vellevo.recarga.services.events.RecargaEventsService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PermissionsService$$InjectAdapter extends Binding<PermissionsService> {
    private Binding<RecargaEventsService> eventsService;
    private Binding<PreferencesService> preferencesService;
    private Binding<TrackingService> trackingService;
    private Binding<UiLifecycleHelper> uiLifecycleHelper;

    public PermissionsService$$InjectAdapter() {
        // The first two strings are the provide key and the members key for PermissionsService,
        // and true marks the binding as a singleton, which matches the class's @Singleton
        // annotation.
        super("com.vellevo.recarga.services.PermissionsService", "members/com.vellevo.recarga.services.PermissionsService", true, PermissionsService.class);
    }

    @Override // dagger.internal.Binding
    public void attach(Linker linker) {
        // Each lookup is keyed by the dependency's fully qualified class name, names
        // PermissionsService as the class requiring it, and resolves through this adapter's own
        // class loader.
        this.uiLifecycleHelper = (Binding<UiLifecycleHelper>) linker.requestBinding("com.vellevo.recarga.UiLifecycleHelper", PermissionsService.class, getClass().getClassLoader());
        this.trackingService = (Binding<TrackingService>) linker.requestBinding("com.vellevo.recarga.services.TrackingService", PermissionsService.class, getClass().getClassLoader());
        this.preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.vellevo.recarga.services.PreferencesService", PermissionsService.class, getClass().getClassLoader());
        this.eventsService = (Binding<RecargaEventsService>) linker.requestBinding("com.vellevo.recarga.services.events.RecargaEventsService", PermissionsService.class, getClass().getClassLoader());
    }

    @Override // dagger.internal.Binding
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All four bindings go into the members set because they are field injections. Nothing
        // goes into getBindings, since the constructor takes no arguments.
        injectMembersBindings.add(this.uiLifecycleHelper);
        injectMembersBindings.add(this.trackingService);
        injectMembersBindings.add(this.preferencesService);
        injectMembersBindings.add(this.eventsService);
    }

    @Override // dagger.internal.Binding, javax.inject.Provider
    public PermissionsService get() {
        PermissionsService result = new PermissionsService();
        injectMembers(result);
        return result;
    }

    @Override // dagger.internal.Binding
    public void injectMembers(PermissionsService object) {
        // The target fields are package-private, which lets this class, in the same package,
        // assign them directly.
        object.uiLifecycleHelper = this.uiLifecycleHelper.get();
        object.trackingService = this.trackingService.get();
        object.preferencesService = this.preferencesService.get();
        object.eventsService = this.eventsService.get();
    }
}

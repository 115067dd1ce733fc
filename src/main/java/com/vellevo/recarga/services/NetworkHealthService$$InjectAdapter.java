/*
 * Dagger binding that builds NetworkHealthService instances. attach runs first and asks the linker
 * for one binding per constructor argument, plus a members binding for AbstractRefreshService.
 * getDependencies reports the eight constructor bindings as direct dependencies and the supertype
 * binding as lazy. get then constructs the service from the resolved bindings and injects the
 * superclass's fields.
 */
package com.vellevo.recarga.services;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.obvatia.android.activities.UiLifecycleHelper;
import com.obvatia.android.cache.CachedRequestService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<NetworkHealthService>} implementation which satisfies
 * dependencies of instances of that type, and which also optionally injects
 * the instances' fields.
 */
public final class NetworkHealthService$$InjectAdapter extends Binding<NetworkHealthService> {
    private Binding<Context> context;
    private Binding<RequestQueue> requestQueue;
    private Binding<CachedRequestService> cachedRequestService;
    private Binding<PreferencesService> preferencesService;
    private Binding<TrackingService> trackingService;
    private Binding<UiLifecycleHelper> uiLifecycleHelper;
    private Binding<ErrorService> errorService;
    private Binding<ContextService> contextService;
    /**
     * Members-only binding for the superclass; it is used solely to inject fields into an existing
     * instance, never to create one.
     */
    private Binding<AbstractRefreshService> supertype;

    public NetworkHealthService$$InjectAdapter() {
        // The first key is the class name and the second is the members key with the "members/"
        // prefix. The true flag marks the binding as a singleton, matching the @Singleton
        // annotation on the service.
        super("com.vellevo.recarga.services.NetworkHealthService", "members/com.vellevo.recarga.services.NetworkHealthService", true, com.vellevo.recarga.services.NetworkHealthService.class);
    }

    /**
     * Used internally to link bindings/providers together
     */
    @Override
    public final void attach(Linker linker) {
        // Each key is the fully qualified type name. NetworkHealthService is passed as the
        // requester of every binding, so a missing binding is reported against it.
        context = (Binding<Context>) linker.requestBinding("android.content.Context", NetworkHealthService.class, getClass().getClassLoader());
        requestQueue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", NetworkHealthService.class, getClass().getClassLoader());
        cachedRequestService = (Binding<CachedRequestService>) linker.requestBinding("com.obvatia.android.cache.CachedRequestService", NetworkHealthService.class, getClass().getClassLoader());
        preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.vellevo.recarga.services.PreferencesService", NetworkHealthService.class, getClass().getClassLoader());
        trackingService = (Binding<TrackingService>) linker.requestBinding("com.vellevo.recarga.services.TrackingService", NetworkHealthService.class, getClass().getClassLoader());
        uiLifecycleHelper = (Binding<UiLifecycleHelper>) linker.requestBinding("com.obvatia.android.activities.UiLifecycleHelper", NetworkHealthService.class, getClass().getClassLoader());
        errorService = (Binding<ErrorService>) linker.requestBinding("com.vellevo.recarga.services.ErrorService", NetworkHealthService.class, getClass().getClassLoader());
        contextService = (Binding<ContextService>) linker.requestBinding("com.vellevo.recarga.services.ContextService", NetworkHealthService.class, getClass().getClassLoader());
        // The trailing false and true flags mark this superclass members binding as not required
        // to have injections and as a library binding. The constructor bindings above use the
        // plain form.
        supertype = (Binding<AbstractRefreshService>) linker.requestBinding("members/com.vellevo.recarga.services.AbstractRefreshService", NetworkHealthService.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Used internally to gather dependencies
     */
    @Override
    public final void getDependencies(Set<Binding<?>> dependencies, Set<Binding<?>> lazyBindings) {
        dependencies.add(context);
        dependencies.add(requestQueue);
        dependencies.add(cachedRequestService);
        dependencies.add(preferencesService);
        dependencies.add(trackingService);
        dependencies.add(uiLifecycleHelper);
        dependencies.add(errorService);
        dependencies.add(contextService);
        // The supertype goes into lazyBindings, not dependencies, because it is only used in
        // injectMembers after construction and never to build the constructor arguments.
        lazyBindings.add(supertype);
    }

    /**
     * Used internally obtain instances for injection.
     */
    @Override
    public final NetworkHealthService get() {
        // The argument order must match the @Inject constructor exactly. Every binding must
        // already be set by attach, or the get() calls would run on null fields.
        NetworkHealthService result = new NetworkHealthService(context.get(), requestQueue.get(), cachedRequestService.get(), preferencesService.get(), trackingService.get(), uiLifecycleHelper.get(), errorService.get(), contextService.get());
        // Superclass fields are filled only after the constructor returns, so they are still unset
        // while the constructor runs.
        injectMembers(result);
        return result;
    }

    /**
     * Used internally to inject fields.
     */
    @Override
    public final void injectMembers(NetworkHealthService object) {
        // Delegates entirely to the superclass members binding; the service contributes no
        // injected fields of its own.
        supertype.injectMembers(object);
    }
}

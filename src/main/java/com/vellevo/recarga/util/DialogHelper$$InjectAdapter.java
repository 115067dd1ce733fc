/*
 * Wires Dagger field injection for the app's DialogHelper. attach looks up one binding for each of
 * seven service types, plus a members-injection binding for the payments-library DialogHelper
 * superclass. getDependencies reports all eight as members-injection dependencies. injectMembers
 * then copies a value from each binding into the matching field and finally lets the superclass
 * binding fill the inherited fields. attach must run before getDependencies or injectMembers,
 * because every binding field is null until then.
 */
package com.vellevo.recarga.util;

import com.android.volley.toolbox.ImageLoader;
import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.ErrorService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.RouterService;
import com.vellevo.recarga.services.TrackingService;
import com.vellevo.recarga.services.UserService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.internal.Binding<V>} which injects the fields of {@link DialogHelper}
 * and then delegates to the binding of its supertype.
 *
 */
public final class DialogHelper$$InjectAdapter extends Binding<DialogHelper> {
    /**
     * Each binding field holds whatever the linker returned in attach, and stays null before that
     * call.
     */
    private Binding<UserService> userService;
    private Binding<ContextService> contextService;
    private Binding<TrackingService> trackingService;
    private Binding<ImageLoader> imageLoader;
    private Binding<RouterService> routerService;
    private Binding<PreferencesService> preferencesService;
    private Binding<ErrorService> errorService;
    private Binding<com.vellevo.payments.android.util.DialogHelper> supertype;

    public DialogHelper$$InjectAdapter() {
        // The provide key is null and only a "members/" key is given, so this binding can inject
        // an existing DialogHelper but cannot construct one. The false flag marks it as not a
        // singleton.
        super(null, "members/com.vellevo.recarga.util.DialogHelper", false, DialogHelper.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     */
    @Override public void attach(Linker linker) {
        userService = (Binding<UserService>) linker.requestBinding(
            "com.vellevo.recarga.services.UserService", DialogHelper.class, getClass().getClassLoader());
        contextService = (Binding<ContextService>) linker.requestBinding(
                "com.vellevo.recarga.services.ContextService", DialogHelper.class, getClass().getClassLoader());
        trackingService = (Binding<TrackingService>) linker.requestBinding(
                "com.vellevo.recarga.services.TrackingService", DialogHelper.class, getClass().getClassLoader());
        imageLoader = (Binding<ImageLoader>) linker.requestBinding(
            "com.android.volley.toolbox.ImageLoader", DialogHelper.class, getClass().getClassLoader());
        routerService = (Binding<RouterService>) linker.requestBinding(
            "com.vellevo.recarga.services.RouterService", DialogHelper.class, getClass().getClassLoader());
        preferencesService = (Binding<PreferencesService>) linker.requestBinding(
            "com.vellevo.recarga.services.PreferencesService", DialogHelper.class, getClass().getClassLoader());
        errorService = (Binding<ErrorService>) linker.requestBinding(
            "com.vellevo.recarga.services.ErrorService", DialogHelper.class, getClass().getClassLoader());
        // The superclass is requested by its "members/" key with the extra flags false and true
        // (mustHaveInjections and library in Dagger's Linker), so linking does not demand that the
        // superclass itself declares injectable members.
        supertype = (Binding<com.vellevo.payments.android.util.DialogHelper>) linker.requestBinding(
            "members/com.vellevo.payments.android.util.DialogHelper", DialogHelper.class, getClass().getClassLoader(),
            false, true);
    }

    /**
     * Used internally get dependencies of the object being injected.
     *
     * @param getBindings is the collection of dependencies not dependent this object.
     * @param injectMembersBindings is the collection of dependencies dependent on this object.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All eight bindings go into the members-injection set, not the get set, because they are
        // only needed to fill fields of an already-built object, never to create one.
        injectMembersBindings.add(userService);
        injectMembersBindings.add(contextService);
        injectMembersBindings.add(trackingService);
        injectMembersBindings.add(imageLoader);
        injectMembersBindings.add(routerService);
        injectMembersBindings.add(preferencesService);
        injectMembersBindings.add(errorService);
        injectMembersBindings.add(supertype);
    }

    /**
     * Uses the bindings to inject dependencies into the object.
     *
     * @param object An object to inject fields into.
     */
    @Override public void injectMembers(DialogHelper object) {
        // The subclass's own fields are assigned first, and the superclass's fields last through
        // the supertype binding.
        object.userService = userService.get();
        object.contextService = contextService.get();
        object.trackingService = trackingService.get();
        object.imageLoader = imageLoader.get();
        object.routerService = routerService.get();
        object.preferencesService = preferencesService.get();
        object.errorService = errorService.get();
        supertype.injectMembers(object);
    }

}

/*
 * Dagger 1 binding that builds and fills in AuthenticationService instances. attach looks up one
 * binding per dependency by key. getDependencies reports those bindings, split into constructor
 * inputs and member inputs. get builds an instance from the four constructor bindings and passes
 * it to injectMembers, which sets six fields and then hands off to the base class's members
 * binding. attach must run before get or injectMembers, because every binding field is null until
 * then.
 */
package com.ixdelio.android.lib.services;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.obvatia.android.activities.UiLifecycleHelper;
import com.obvatia.android.facebook.FacebookHelper;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<AuthenticationService>} implementation which satisfies
 * Dagger's required API contract.
 */
public final class AuthenticationService$$InjectAdapter extends Binding<AuthenticationService> {
    /**
     * Bindings prefixed parameter_ feed the constructor. Those prefixed field_ fill injected
     * fields after construction. supertype covers the injected members declared on the base
     * service class.
     */
    private Binding<Context> parameter_context;
    private Binding<TrackingService> parameter_trackingService;
    private Binding<PreferencesService> parameter_preferencesService;
    private Binding<FacebookHelper> parameter_facebookHelper;
    private Binding<String> field_clientId;
    private Binding<String> field_clientSecret;
    private Binding<RequestQueue> field_requestQueue;
    private Binding<ErrorService> field_errorService;
    private Binding<UiLifecycleHelper> field_uiLifecycleHelper;
    private Binding<ApiRouter> field_apiRouter;
    private Binding<com.obvatia.android.services.AuthenticationService> supertype;

    public AuthenticationService$$InjectAdapter() {
        // The arguments are the provider key, the members-injection key, the singleton flag (true
        // here, matching the @Singleton annotation on the service) and the owning class.
        super("com.ixdelio.android.lib.services.AuthenticationService", "members/com.ixdelio.android.lib.services.AuthenticationService", true, com.ixdelio.android.lib.services.AuthenticationService.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Each request names the service class as the one needing the binding and loads the bound
        // type with this adapter's class loader.
        parameter_context = (Binding<Context>) linker.requestBinding("android.content.Context", com.ixdelio.android.lib.services.AuthenticationService.class, getClass().getClassLoader());
        parameter_trackingService = (Binding<TrackingService>) linker.requestBinding("com.ixdelio.android.lib.services.TrackingService", com.ixdelio.android.lib.services.AuthenticationService.class, getClass().getClassLoader());
        parameter_preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.ixdelio.android.lib.services.PreferencesService", com.ixdelio.android.lib.services.AuthenticationService.class, getClass().getClassLoader());
        parameter_facebookHelper = (Binding<FacebookHelper>) linker.requestBinding("com.obvatia.android.facebook.FacebookHelper", com.ixdelio.android.lib.services.AuthenticationService.class, getClass().getClassLoader());
        // Both String dependencies differ only by the @Named qualifier in their keys, so clientId
        // and clientSecret must each be bound under the matching name.
        field_clientId = (Binding<String>) linker.requestBinding("@javax.inject.Named(value=clientId)/java.lang.String", com.ixdelio.android.lib.services.AuthenticationService.class, getClass().getClassLoader());
        field_clientSecret = (Binding<String>) linker.requestBinding("@javax.inject.Named(value=clientSecret)/java.lang.String", com.ixdelio.android.lib.services.AuthenticationService.class, getClass().getClassLoader());
        field_requestQueue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", com.ixdelio.android.lib.services.AuthenticationService.class, getClass().getClassLoader());
        field_errorService = (Binding<ErrorService>) linker.requestBinding("com.ixdelio.android.lib.services.ErrorService", com.ixdelio.android.lib.services.AuthenticationService.class, getClass().getClassLoader());
        field_uiLifecycleHelper = (Binding<UiLifecycleHelper>) linker.requestBinding("com.obvatia.android.activities.UiLifecycleHelper", com.ixdelio.android.lib.services.AuthenticationService.class, getClass().getClassLoader());
        field_apiRouter = (Binding<ApiRouter>) linker.requestBinding("com.ixdelio.android.lib.services.ApiRouter", com.ixdelio.android.lib.services.AuthenticationService.class, getClass().getClassLoader());
        // Asks for the base class's members-only key, so the base class's injected members are
        // resolved by that binding and not repeated here.
        supertype = (Binding<com.obvatia.android.services.AuthenticationService>) linker.requestBinding("members/com.obvatia.android.services.AuthenticationService", com.ixdelio.android.lib.services.AuthenticationService.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Used internally to gather the dependencies of this binding's constructor
     * parameters and of its injected members.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Constructor inputs go into getBindings, and everything applied after construction goes
        // into injectMembersBindings below.
        getBindings.add(parameter_context);
        getBindings.add(parameter_trackingService);
        getBindings.add(parameter_preferencesService);
        getBindings.add(parameter_facebookHelper);
        injectMembersBindings.add(field_clientId);
        injectMembersBindings.add(field_clientSecret);
        injectMembersBindings.add(field_requestQueue);
        injectMembersBindings.add(field_errorService);
        injectMembersBindings.add(field_uiLifecycleHelper);
        injectMembersBindings.add(field_apiRouter);
        injectMembersBindings.add(supertype);
    }

    /**
     * Returns a fully-injected instance of this Dagger instance type
     * according to the bindings which were linked in {@link #attach(Linker)}.
     */
    @Override
    public AuthenticationService get() {
        // The injected fields are still null while the constructor runs and are only set by the
        // injectMembers call below, so constructor code must not use them.
        AuthenticationService result = new AuthenticationService(parameter_context.get(), parameter_trackingService.get(), parameter_preferencesService.get(), parameter_facebookHelper.get());
        injectMembers(result);
        return result;
    }

    /**
     * Injects dependencies into the fields of {@code object}, whose own
     * dependencies have already been set according to the linked bindings from
     * the call to {@link #attach(Linker)}.
     */
    @Override
    public void injectMembers(AuthenticationService object) {
        object.clientId = field_clientId.get();
        object.clientSecret = field_clientSecret.get();
        object.requestQueue = field_requestQueue.get();
        object.errorService = field_errorService.get();
        object.uiLifecycleHelper = field_uiLifecycleHelper.get();
        object.apiRouter = field_apiRouter.get();
        // The base class's members are injected after this class's own fields.
        supertype.injectMembers(object);
    }
}

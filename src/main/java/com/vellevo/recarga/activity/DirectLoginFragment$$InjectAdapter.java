/*
 * Fills the service fields of DirectLoginFragment through the Dagger runtime linker and then hands
 * the same object to the PhoneFragment members binding, so inherited fields are injected as well.
 * attach resolves one binding per field by key, getDependencies reports them, and injectMembers
 * reads each binding's current instance into the fragment. get builds a fresh fragment and runs
 * the same injection. attach must run before get or injectMembers, because until then every
 * binding field is null.
 */
package com.vellevo.recarga.activity;

import com.vellevo.recarga.services.AuthenticationService;
import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.ErrorService;
import com.vellevo.recarga.services.RouterService;
import com.vellevo.recarga.services.TrackingService;
import com.vellevo.recarga.services.UserService;
import com.vellevo.recarga.services.events.RecargaEventsService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger} adapter for {@link DirectLoginFragment}.
 */
public final class DirectLoginFragment$$InjectAdapter extends Binding<DirectLoginFragment> {
    private Binding<ContextService> contextService;
    private Binding<RouterService> routerService;
    private Binding<ErrorService> errorService;
    private Binding<TrackingService> trackingService;
    private Binding<AuthenticationService> authenticationService;
    private Binding<UserService> userService;
    private Binding<RecargaEventsService> eventsService;
    private Binding<PhoneFragment> supertype;

    public DirectLoginFragment$$InjectAdapter() {
        // The first key is the provide key and the second, with the "members/" prefix, is the
        // members-injection key; false marks the binding as not a singleton, so each get builds a
        // new fragment.
        super("com.vellevo.recarga.activity.DirectLoginFragment", "members/com.vellevo.recarga.activity.DirectLoginFragment", false, DirectLoginFragment.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void attach(Linker linker) {
        contextService = (Binding<ContextService>) linker.requestBinding("com.vellevo.recarga.services.ContextService", DirectLoginFragment.class, getClass().getClassLoader());
        routerService = (Binding<RouterService>) linker.requestBinding("com.vellevo.recarga.services.RouterService", DirectLoginFragment.class, getClass().getClassLoader());
        errorService = (Binding<ErrorService>) linker.requestBinding("com.vellevo.recarga.services.ErrorService", DirectLoginFragment.class, getClass().getClassLoader());
        trackingService = (Binding<TrackingService>) linker.requestBinding("com.vellevo.recarga.services.TrackingService", DirectLoginFragment.class, getClass().getClassLoader());
        authenticationService = (Binding<AuthenticationService>) linker.requestBinding("com.vellevo.recarga.services.AuthenticationService", DirectLoginFragment.class, getClass().getClassLoader());
        userService = (Binding<UserService>) linker.requestBinding("com.vellevo.recarga.services.UserService", DirectLoginFragment.class, getClass().getClassLoader());
        eventsService = (Binding<RecargaEventsService>) linker.requestBinding("com.vellevo.recarga.services.events.RecargaEventsService", DirectLoginFragment.class, getClass().getClassLoader());
        // This uses the members key rather than the provide key, so the supertype binding only
        // injects PhoneFragment's own fields into an existing object and never constructs one.
        supertype = (Binding<PhoneFragment>) linker.requestBinding("members/com.vellevo.recarga.activity.PhoneFragment", DirectLoginFragment.class, getClass().getClassLoader(), false, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
        // Every binding goes into injectBindings and none into getBindings, because the fragment
        // is built with its no-argument constructor and the services are needed only for field
        // injection.
        injectBindings.add(contextService);
        injectBindings.add(routerService);
        injectBindings.add(errorService);
        injectBindings.add(trackingService);
        injectBindings.add(authenticationService);
        injectBindings.add(userService);
        injectBindings.add(eventsService);
        injectBindings.add(supertype);
    }

    @Override
    public final DirectLoginFragment get() {
        DirectLoginFragment result = new DirectLoginFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public final void injectMembers(DirectLoginFragment object) {
        object.contextService = contextService.get();
        object.routerService = routerService.get();
        object.errorService = errorService.get();
        object.trackingService = trackingService.get();
        object.authenticationService = authenticationService.get();
        object.userService = userService.get();
        object.eventsService = eventsService.get();
        // The subclass fields are assigned first and the superclass injection runs last, so both
        // levels are filled before the object is returned from get.
        supertype.injectMembers(object);
    }

}

/*
 * Dagger binding that builds and fills a LoginFragment. attach resolves one binding for each
 * injected field, plus a members-only binding for AbstractRecargaFragment. getDependencies reports
 * all four as member-injection dependencies. get and injectMembers then copy the resolved
 * instances into the fragment. attach must run before get or injectMembers, since every binding
 * field is null until it does.
 */
package com.vellevo.recarga.activity;

import com.vellevo.recarga.services.AuthenticationService;
import com.vellevo.recarga.services.TrackingService;
import com.vellevo.recarga.services.events.RecargaEventsService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding} implementation for {@link LoginFragment}
 * For each deps, there will be an attribute injection
 */
public final class LoginFragment$$InjectAdapter extends Binding<LoginFragment> {

    /** Injected using attribute injection */
    private Binding<TrackingService> trackingService;

    /** Injected using attribute injection */
    private Binding<AuthenticationService> authenticationService;

    /** Injected using attribute injection */
    private Binding<RecargaEventsService> eventsService;

    /** Injected using attribute injection */
    private Binding<AbstractRecargaFragment> supertype;

    /**
     * The first key lets the graph provide new instances, and the "members/" key lets it inject an
     * existing fragment. The false argument marks the binding as not a singleton, so each get
     * builds a fresh fragment.
     */
    public LoginFragment$$InjectAdapter() {
        super("com.vellevo.recarga.activity.LoginFragment", "members/com.vellevo.recarga.activity.LoginFragment", false, LoginFragment.class);
    }

    @Override
    public final void attach(Linker linker) {
        trackingService = (Binding<TrackingService>) linker.requestBinding("com.vellevo.recarga.services.TrackingService", LoginFragment.class, getClass().getClassLoader());
        authenticationService = (Binding<AuthenticationService>) linker.requestBinding("com.vellevo.recarga.services.AuthenticationService", LoginFragment.class, getClass().getClassLoader());
        eventsService = (Binding<RecargaEventsService>) linker.requestBinding("com.vellevo.recarga.services.events.RecargaEventsService", LoginFragment.class, getClass().getClassLoader());
        // The supertype is requested by its members key with mustHaveInjections false, so the
        // superclass still links even if it declares no injected fields. Its binding fills the
        // inherited fields.
        supertype = (Binding<AbstractRecargaFragment>) linker.requestBinding("members/com.vellevo.recarga.activity.AbstractRecargaFragment", LoginFragment.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // The fragment has no constructor injection, so getBindings stays empty and all four
        // bindings count as field dependencies.
        injectMembersBindings.add(trackingService);
        injectMembersBindings.add(authenticationService);
        injectMembersBindings.add(eventsService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public final LoginFragment get() {
        LoginFragment result = new LoginFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public final void injectMembers(LoginFragment object) {
        // Own fields are set first. The superclass binding then fills the inherited fields that
        // LoginFragment uses without declaring, such as routerService and errorService.
        object.trackingService = trackingService.get();
        object.authenticationService = authenticationService.get();
        object.eventsService = eventsService.get();
        supertype.injectMembers(object);
    }

}

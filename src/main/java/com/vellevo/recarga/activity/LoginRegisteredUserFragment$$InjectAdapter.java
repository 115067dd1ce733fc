/*
 * Dagger binding that builds and fills a LoginRegisteredUserFragment. attach looks up the three
 * service bindings and the members binding of AbstractRecargaFragment. getDependencies lists all
 * four as field dependencies. injectMembers assigns the fragment's own fields before delegating to
 * the superclass binding. attach has to run first, since every binding field stays null until it
 * does.
 */
package com.vellevo.recarga.activity;

import com.vellevo.recarga.services.AuthenticationService;
import com.vellevo.recarga.services.TrackingService;
import com.vellevo.recarga.services.events.RecargaEventsService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding} implementation for {@link LoginRegisteredUserFragment}
 * For each deps, there will be an attribute injection
 */
public final class LoginRegisteredUserFragment$$InjectAdapter extends Binding<LoginRegisteredUserFragment> {

    /** Injected using attribute injection */
    private Binding<AuthenticationService> authenticationService;

    /** Injected using attribute injection */
    private Binding<TrackingService> trackingService;

    /** Injected using attribute injection */
    private Binding<RecargaEventsService> eventsService;

    /** Injected using attribute injection */
    private Binding<AbstractRecargaFragment> supertype;

    public LoginRegisteredUserFragment$$InjectAdapter() {
        // Supplies both the provider key and the "members/" key, with false for singleton, so each
        // get returns a new fragment.
        super("com.vellevo.recarga.activity.LoginRegisteredUserFragment", "members/com.vellevo.recarga.activity.LoginRegisteredUserFragment", false, LoginRegisteredUserFragment.class);
    }

    @Override
    public final void attach(Linker linker) {
        authenticationService = (Binding<AuthenticationService>) linker.requestBinding("com.vellevo.recarga.services.AuthenticationService", LoginRegisteredUserFragment.class, getClass().getClassLoader());
        trackingService = (Binding<TrackingService>) linker.requestBinding("com.vellevo.recarga.services.TrackingService", LoginRegisteredUserFragment.class, getClass().getClassLoader());
        eventsService = (Binding<RecargaEventsService>) linker.requestBinding("com.vellevo.recarga.services.events.RecargaEventsService", LoginRegisteredUserFragment.class, getClass().getClassLoader());
        // Requested by the superclass members key with mustHaveInjections false, so it links even
        // when the superclass declares no injected fields of its own.
        supertype = (Binding<AbstractRecargaFragment>) linker.requestBinding("members/com.vellevo.recarga.activity.AbstractRecargaFragment", LoginRegisteredUserFragment.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // getBindings stays empty because the fragment is built with its no-argument constructor
        // and needs no constructor arguments.
        injectMembersBindings.add(authenticationService);
        injectMembersBindings.add(trackingService);
        injectMembersBindings.add(eventsService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public final LoginRegisteredUserFragment get() {
        // get uses the no-argument constructor and then sets every field through injectMembers, so
        // get and injectMembers leave a fragment in the same state.
        LoginRegisteredUserFragment result = new LoginRegisteredUserFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public final void injectMembers(LoginRegisteredUserFragment object) {
        // The field type is com.vellevo.recarga.services.AuthenticationService, not the com.obvatia
        // one imported by the fragment.
        object.authenticationService = authenticationService.get();
        object.trackingService = trackingService.get();
        object.eventsService = eventsService.get();
        // Inherited fields are filled last by the superclass binding, after the fragment's own
        // three fields.
        supertype.injectMembers(object);
    }

}

/*
 * Wires the @Inject fields of UtilitiesPaymentMethodsFragment through Dagger's Binding API. attach
 * resolves bindings for the three services and for the members of AbstractRecargaFragment, and
 * getDependencies reports those four to the graph. get builds a fragment with its no-argument
 * constructor and hands it to injectMembers, which fills the three fields and then lets the parent
 * binding fill the inherited ones. attach must run before get or injectMembers, because until then
 * the binding fields are null.
 */
package com.vellevo.recarga.activity;

import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.PermissionsService;
import com.vellevo.recarga.services.events.RecargaEventsService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger Adapter for component injection purposes
 */
public final class UtilitiesPaymentMethodsFragment$$InjectAdapter extends Binding<UtilitiesPaymentMethodsFragment> {
    private Binding<ContextService> contextService;
    private Binding<PermissionsService> permissionsService;
    private Binding<RecargaEventsService> eventsService;
    private Binding<AbstractRecargaFragment> supertype;

    public UtilitiesPaymentMethodsFragment$$InjectAdapter() {
        // The first key provides instances of the fragment and the second injects members into an
        // existing one. false marks the binding as not a singleton, so each get returns a new
        // fragment.
        super("com.vellevo.recarga.activity.UtilitiesPaymentMethodsFragment", "members/com.vellevo.recarga.activity.UtilitiesPaymentMethodsFragment", false,
                UtilitiesPaymentMethodsFragment.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void attach(Linker linker) {
        contextService = (Binding<ContextService>) linker.requestBinding("com.vellevo.recarga.services.ContextService", UtilitiesPaymentMethodsFragment.class, getClass().getClassLoader());
        permissionsService = (Binding<PermissionsService>) linker.requestBinding("com.vellevo.recarga.services.PermissionsService", UtilitiesPaymentMethodsFragment.class, getClass().getClassLoader());
        eventsService = (Binding<RecargaEventsService>) linker.requestBinding("com.vellevo.recarga.services.events.RecargaEventsService", UtilitiesPaymentMethodsFragment.class, getClass().getClassLoader());
        // The members/ key asks for the parent class's field injector rather than a provider,
        // which is how the inherited @Inject fields get filled.
        supertype = (Binding<AbstractRecargaFragment>) linker.requestBinding("members/com.vellevo.recarga.activity.AbstractRecargaFragment", UtilitiesPaymentMethodsFragment.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(contextService);
        injectMembersBindings.add(permissionsService);
        injectMembersBindings.add(eventsService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public final UtilitiesPaymentMethodsFragment get() {
        UtilitiesPaymentMethodsFragment result = new UtilitiesPaymentMethodsFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public final void injectMembers(UtilitiesPaymentMethodsFragment object) {
        object.contextService = contextService.get();
        object.permissionsService = permissionsService.get();
        object.eventsService = eventsService.get();
        supertype.injectMembers(object);
    }
}

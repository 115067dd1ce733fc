/*
 * Dagger binding that builds HomeFragment instances and fills their injected fields. attach
 * resolves the PreferencesService binding and the members binding of AbstractRecargaFragment, so
 * it must run before get or injectMembers. injectMembers sets this class's own field and then
 * hands the same object to the superclass binding.
 */
package com.vellevo.recarga.activity;

import com.vellevo.recarga.services.PreferencesService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link HomeFragment HomeFragment}.
 */
public final class HomeFragment$$InjectAdapter extends Binding<HomeFragment> {
    private Binding<PreferencesService> preferencesService;
    private Binding<AbstractRecargaFragment> supertype;

    public HomeFragment$$InjectAdapter() {
        // The false flag marks this binding as not a singleton, which fits get, since get makes a
        // new fragment on each call.
        super("com.vellevo.recarga.activity.HomeFragment", "members/com.vellevo.recarga.activity.HomeFragment", false, com.vellevo.recarga.activity.HomeFragment.class);
    }

    @Override
    public void attach(Linker linker) {
        preferencesService = (Binding<PreferencesService>) linker.requestBinding(
                "com.vellevo.recarga.services.PreferencesService", com.vellevo.recarga.activity.HomeFragment.class, getClass().getClassLoader());
        supertype = (Binding<AbstractRecargaFragment>) linker.requestBinding(
                "members/com.vellevo.recarga.activity.AbstractRecargaFragment", com.vellevo.recarga.activity.HomeFragment.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both bindings go only into the members set, because the no-argument constructor needs
        // nothing injected.
        injectMembersBindings.add(preferencesService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public HomeFragment get() {
        HomeFragment result = new HomeFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(HomeFragment object) {
        object.preferencesService = preferencesService.get();
        // The superclass binding fills the inherited fields, such as the tracking, router and user
        // services that HomeFragment's click handlers use.
        supertype.injectMembers(object);
    }
}

/*
 * Dagger binding for MyCardsFragment. attach resolves the user, preferences and router service
 * bindings, plus the members binding of the parent MyCardsFragment it extends. getDependencies
 * lists all of them as field dependencies. injectMembers copies the three services into the
 * fragment and then lets the parent's binding fill the fields that class declares.
 */
package com.vellevo.recarga.activity;

import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.RouterService;
import com.vellevo.recarga.services.UserService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding} implementation for {@link MyCardsFragment}
 * For each deps, there will be an attribute injection
 */
public final class MyCardsFragment$$InjectAdapter extends Binding<MyCardsFragment> {

    /** Injected using attribute injection */
    private Binding<UserService> userService;

    /** Injected using attribute injection */
    private Binding<PreferencesService> preferencesService;

    /** Injected using attribute injection */
    private Binding<RouterService> routerService;

    /** Injected using attribute injection */
    private Binding<com.vellevo.payments.android.activity.MyCardsFragment> supertype;

    public MyCardsFragment$$InjectAdapter() {
        // The two keys let the graph both create and inject this class, and false means it is not
        // a singleton.
        super("com.vellevo.recarga.activity.MyCardsFragment", "members/com.vellevo.recarga.activity.MyCardsFragment", false, MyCardsFragment.class);
    }

    @Override
    public final void attach(Linker linker) {
        userService = (Binding<UserService>) linker.requestBinding("com.vellevo.recarga.services.UserService", MyCardsFragment.class, getClass().getClassLoader());
        preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.vellevo.recarga.services.PreferencesService", MyCardsFragment.class, getClass().getClassLoader());
        routerService = (Binding<RouterService>) linker.requestBinding("com.vellevo.recarga.services.RouterService", MyCardsFragment.class, getClass().getClassLoader());
        // The parent lives in another package, so it is named by its full members key.
        // mustHaveInjections false lets it link even without injected fields.
        supertype = (Binding<com.vellevo.payments.android.activity.MyCardsFragment>) linker.requestBinding("members/com.vellevo.payments.android.activity.MyCardsFragment", MyCardsFragment.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Nothing is added to getBindings because construction takes no arguments.
        injectMembersBindings.add(userService);
        injectMembersBindings.add(preferencesService);
        injectMembersBindings.add(routerService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public final MyCardsFragment get() {
        MyCardsFragment result = new MyCardsFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public final void injectMembers(MyCardsFragment object) {
        object.userService = userService.get();
        object.preferencesService = preferencesService.get();
        object.routerService = routerService.get();
        // The parent's fields are filled after this class's three.
        supertype.injectMembers(object);
    }

}

/*
 * Supplies UtilitiesWaitingListFragment instances to a Dagger object graph and fills their
 * injected fields. attach asks the Linker for bindings for UserService, ShareService and the
 * members-injection binding of AbstractRecargaFragment. getDependencies reports all three as
 * members-injection dependencies. get builds a fragment with its no-argument constructor and
 * passes it to injectMembers, which assigns both services and then lets the supertype binding fill
 * inherited fields. attach must run before get or injectMembers, because the three binding fields
 * stay null until then.
 */
package com.vellevo.recarga.activity;

import com.vellevo.recarga.services.ShareService;
import com.vellevo.recarga.services.UserService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding <UtilitiesWaitingListFragment>} implementation,
 * which handles field and method injections for {@link UtilitiesWaitingListFragment}.
 */
public final class UtilitiesWaitingListFragment$$InjectAdapter extends Binding<UtilitiesWaitingListFragment> {
    /* Members */
    private Binding<UserService> userService;
    private Binding<ShareService> shareService;
    /**
     * Keyed with the "members/" prefix, so it injects the fields AbstractRecargaFragment declares
     * rather than providing an instance.
     */
    private Binding<AbstractRecargaFragment> supertype;


    public UtilitiesWaitingListFragment$$InjectAdapter() {
        // The "members/" key marks this as a members injector, and singleton false means each get
        // call builds a new fragment.
        super(
                "com.vellevo.recarga.activity.UtilitiesWaitingListFragment" /*implementation*/,
                "members/com.vellevo.recarga.activity.UtilitiesWaitingListFragment" /*fqcn*/,
                false /*singleton*/,
                com.vellevo.recarga.activity.UtilitiesWaitingListFragment.class /*injectableType*/);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    public final void attach(Linker linker) {
        userService =
                (Binding<UserService>)linker.requestBinding("com.vellevo.recarga.services.UserService" /*key*/,
                        UtilitiesWaitingListFragment.class
                        , getClass().getClassLoader());
        shareService =
                (Binding<ShareService>)linker.requestBinding("com.vellevo.recarga.services.ShareService" /*key*/,
                        UtilitiesWaitingListFragment.class
                        , getClass().getClassLoader());
        supertype =
                (Binding<AbstractRecargaFragment>)linker.requestBinding("members/com.vellevo.recarga.activity.AbstractRecargaFragment" /*key*/,
                        UtilitiesWaitingListFragment.class
                        , getClass().getClassLoader(), false, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three go into injectMembersBindings and none into getBindings, since the fragment's
        // constructor takes no arguments and every dependency is a field.
        injectMembersBindings.add(userService);
        injectMembersBindings.add(shareService);
        injectMembersBindings.add(supertype);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final UtilitiesWaitingListFragment get() {
        UtilitiesWaitingListFragment result = new UtilitiesWaitingListFragment();
        injectMembers(result);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void injectMembers(UtilitiesWaitingListFragment object) {
        object.userService = userService.get();
        object.shareService = shareService.get();
        // Inherited fields are left to the parent's own binding, so this adapter only touches the
        // two fields the fragment declares.
        supertype.injectMembers(object);
    }

}

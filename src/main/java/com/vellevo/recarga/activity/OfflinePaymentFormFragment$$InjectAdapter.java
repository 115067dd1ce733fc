package com.vellevo.recarga.activity;

import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.PreferencesService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding} of dependencies for {@link com.vellevo.recarga.activity.OfflinePaymentFormFragment}.
 * It contains associations of the dependencies and the injection of its members, in the injectMembers method.
 */
public final class OfflinePaymentFormFragment$$InjectAdapter extends Binding<OfflinePaymentFormFragment> {
    private Binding<PreferencesService> preferencesService;
    private Binding<ContextService> contextService;
    private Binding<AbstractRecargaFragment> supertype;

    public OfflinePaymentFormFragment$$InjectAdapter() {
        // The provide key and the members key are both built from the class name. False marks the
        // binding as not a singleton.
        super("com.vellevo.recarga.activity.OfflinePaymentFormFragment", "members/com.vellevo.recarga.activity.OfflinePaymentFormFragment", false, OfflinePaymentFormFragment.class);
    }

    /**
     * Finds dependency objects.
     */
    @Override
    public final void attach(Linker linker) {
        preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.vellevo.recarga.services.PreferencesService", OfflinePaymentFormFragment.class, getClass().getClassLoader());
        contextService = (Binding<ContextService>) linker.requestBinding("com.vellevo.recarga.services.ContextService", OfflinePaymentFormFragment.class, getClass().getClassLoader());
        // The supertype is a members-only binding that need not have injections of its own. It
        // fills AbstractRecargaFragment's fields.
        supertype = (Binding<AbstractRecargaFragment>) linker.requestBinding("members/com.vellevo.recarga.activity.AbstractRecargaFragment", OfflinePaymentFormFragment.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Lists all the direct dependencies of the injectable class.
     */
    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three are members-injection dependencies. getBindings stays empty because the
        // constructor takes no arguments.
        injectMembersBindings.add(preferencesService);
        injectMembersBindings.add(contextService);
        injectMembersBindings.add(supertype);
    }

    /**
     * Returns a fully injected instance of {@link com.vellevo.recarga.activity.OfflinePaymentFormFragment}.
     */
    @Override
    public final OfflinePaymentFormFragment get() {
        // Built with the no-argument constructor, which also creates the PhoneInputController, and
        // then injected.
        OfflinePaymentFormFragment result = new OfflinePaymentFormFragment();
        injectMembers(result);
        return result;
    }

    /**
     * Injects the {@code @Inject} marked members
     *     and those marked on supertypes of the object.
     */
    @Override
    public final void injectMembers(OfflinePaymentFormFragment object) {
        object.preferencesService = preferencesService.get();
        object.contextService = contextService.get();
        // This class's fields are set first, then the supertype's members on the same object.
        supertype.injectMembers(object);
    }
}

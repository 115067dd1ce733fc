package com.vellevo.recarga.activity;

import com.vellevo.recarga.services.NotificationService;
import com.vellevo.recarga.services.PreferencesService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding} of dependencies for {@link com.vellevo.recarga.activity.OfflinePaymentConfirmationFragment}.
 * It contains associations of the dependencies and the injection of its members, in the injectMembers method.
 */
public final class OfflinePaymentConfirmationFragment$$InjectAdapter extends Binding<OfflinePaymentConfirmationFragment> {
    private Binding<PreferencesService> preferencesService;
    private Binding<NotificationService> notificationService;
    private Binding<AbstractRecargaFragment> supertype;

    public OfflinePaymentConfirmationFragment$$InjectAdapter() {
        // The provide key and the members key are both built from the class name. False marks the
        // binding as not a singleton, so each get() builds a new fragment.
        super("com.vellevo.recarga.activity.OfflinePaymentConfirmationFragment", "members/com.vellevo.recarga.activity.OfflinePaymentConfirmationFragment", false, OfflinePaymentConfirmationFragment.class);
    }

    /**
     * Finds dependency objects.
     */
    @Override
    public final void attach(Linker linker) {
        preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.vellevo.recarga.services.PreferencesService", OfflinePaymentConfirmationFragment.class, getClass().getClassLoader());
        notificationService = (Binding<NotificationService>) linker.requestBinding("com.vellevo.recarga.services.NotificationService", OfflinePaymentConfirmationFragment.class, getClass().getClassLoader());
        // The supertype is requested as a members-only binding that need not have injections of
        // its own. AbstractRecargaFragment's fields are filled through it rather than repeated
        // here.
        supertype = (Binding<AbstractRecargaFragment>) linker.requestBinding("members/com.vellevo.recarga.activity.AbstractRecargaFragment", OfflinePaymentConfirmationFragment.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Lists all the direct dependencies of the injectable class.
     */
    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every dependency is a members-injection dependency. Nothing goes into getBindings
        // because the constructor takes no arguments.
        injectMembersBindings.add(preferencesService);
        injectMembersBindings.add(notificationService);
        injectMembersBindings.add(supertype);
    }

    /**
     * Returns a fully injected instance of {@link com.vellevo.recarga.activity.OfflinePaymentConfirmationFragment}.
     */
    @Override
    public final OfflinePaymentConfirmationFragment get() {
        // The fragment is created with its no-argument constructor and then injected, so get()
        // never returns it with empty @Inject fields.
        OfflinePaymentConfirmationFragment result = new OfflinePaymentConfirmationFragment();
        injectMembers(result);
        return result;
    }

    /**
     * Injects the {@code @Inject} marked members
     *     and those marked on supertypes of the object.
     */
    @Override
    public final void injectMembers(OfflinePaymentConfirmationFragment object) {
        object.preferencesService = preferencesService.get();
        object.notificationService = notificationService.get();
        // This class's two fields are set first, then the supertype's members are injected on the
        // same object.
        supertype.injectMembers(object);
    }
}

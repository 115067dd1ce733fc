/*
 * Lets Dagger's runtime create and fill a PendingOfflinePaymentsFragment without reflection.
 * attach resolves one binding for each injected service, plus a members-only binding for
 * AbstractRecargaFragment. getDependencies reports all of them as member-injection dependencies.
 * injectMembers copies each resolved instance into the fragment's fields and then hands the object
 * to the supertype binding. attach must run before get or injectMembers, because until then every
 * binding field is null.
 */
package com.vellevo.recarga.activity;

import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.NotificationService;
import com.vellevo.recarga.services.PreferencesService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger adapter to inject fragment.
 */
public final class PendingOfflinePaymentsFragment$$InjectAdapter extends Binding<PendingOfflinePaymentsFragment> {
    private Binding<ContextService> contextService;
    private Binding<PreferencesService> preferencesService;
    private Binding<NotificationService> notificationService;
    /**
     * Requested under the "members/" key, so this binding injects the fields declared by
     * AbstractRecargaFragment rather than building a new object.
     */
    private Binding<AbstractRecargaFragment> supertype;

    public PendingOfflinePaymentsFragment$$InjectAdapter() {
        // Registers the provide key, the members key, false for not singleton, and the class, so
        // get() returns a fresh fragment on each call.
        super("com.vellevo.recarga.activity.PendingOfflinePaymentsFragment",
                "members/com.vellevo.recarga.activity.PendingOfflinePaymentsFragment",
                false,
                PendingOfflinePaymentsFragment.class);
    }

    @Override
    public void attach(Linker linker) {
        this.contextService = (Binding<ContextService>) linker.requestBinding("com.vellevo.recarga.services.ContextService",
                PendingOfflinePaymentsFragment.class,
                this.getClass().getClassLoader());
        this.preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.vellevo.recarga.services.PreferencesService",
                PendingOfflinePaymentsFragment.class,
                this.getClass().getClassLoader());
        this.notificationService =
                (Binding<NotificationService>) linker.requestBinding("com.vellevo.recarga.services.NotificationService",
                        PendingOfflinePaymentsFragment.class,
                        this.getClass().getClassLoader());

        // The two trailing flags mean the supertype link need not have injections of its own
        // (false) and is treated as a library binding (true).
        this.supertype = (Binding<AbstractRecargaFragment>) linker.requestBinding(
                "members/com.vellevo.recarga.activity.AbstractRecargaFragment",
                PendingOfflinePaymentsFragment.class,
                this.getClass().getClassLoader(),
                false,
                true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this.contextService);
        injectMembersBindings.add(this.preferencesService);
        injectMembersBindings.add(this.notificationService);

        // The supertype is listed as well, so the linker resolves it before injectMembers
        // delegates to it.
        injectMembersBindings.add(this.supertype);
    }

    @Override
    public PendingOfflinePaymentsFragment get() {
        PendingOfflinePaymentsFragment result = new PendingOfflinePaymentsFragment();
        this.injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(PendingOfflinePaymentsFragment object) {
        object.contextService = this.contextService.get();
        object.preferencesService = this.preferencesService.get();
        object.notificationService = this.notificationService.get();

        // Runs after this class's own fields are set, so the fields declared by the base class are
        // filled on the same object.
        this.supertype.injectMembers(object);
    }

}

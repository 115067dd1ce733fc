/*
 * Lets Dagger's runtime create and fill a PersonalInformationFragment. attach resolves bindings
 * for the user, context, preferences and notification services and for the jdeferred
 * AndroidDeferredManager. It also resolves a members-only binding for AbstractRecargaFragment.
 * getDependencies reports all six as member-injection dependencies. injectMembers assigns each
 * resolved instance straight into the fragment's fields, then lets the supertype binding fill the
 * inherited ones. attach must run first, or every binding field is still null when get or
 * injectMembers reads it.
 */
package com.vellevo.recarga.activity;

import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.NotificationService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.UserService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import org.jdeferred.android.AndroidDeferredManager;

/**
 * Dagger adapter to inject fragment.
 */
public final class PersonalInformationFragment$$InjectAdapter extends Binding<PersonalInformationFragment> {
    private Binding<UserService> userService;
    private Binding<ContextService> contextService;
    private Binding<PreferencesService> preferencesService;
    private Binding<NotificationService> notificationService;
    /**
     * The deferred manager is keyed by its class name like the services, so some module must
     * provide an AndroidDeferredManager for linking to succeed.
     */
    private Binding<AndroidDeferredManager> deferredManager;
    private Binding<AbstractRecargaFragment> supertype;

    public PersonalInformationFragment$$InjectAdapter() {
        // Not a singleton, so get() builds a new fragment on each call.
        super("com.vellevo.recarga.activity.PersonalInformationFragment",
            "members/com.vellevo.recarga.activity.PersonalInformationFragment",
            false,
            PersonalInformationFragment.class);
    }

    @Override
    public void attach(Linker linker) {
        this.userService =
            (Binding<UserService>) linker.requestBinding("com.vellevo.recarga.services.UserService", PersonalInformationFragment.class,
                this.getClass().getClassLoader());
        this.contextService =
            (Binding<ContextService>) linker.requestBinding("com.vellevo.recarga.services.ContextService", PersonalInformationFragment.class,
                this.getClass().getClassLoader());
        this.preferencesService =
            (Binding<PreferencesService>) linker.requestBinding("com.vellevo.recarga.services.PreferencesService", PersonalInformationFragment.class,
                this.getClass().getClassLoader());
        this.notificationService =
            (Binding<NotificationService>) linker.requestBinding("com.vellevo.recarga.services.NotificationService", PersonalInformationFragment.class,
                this.getClass().getClassLoader());
        this.deferredManager =
            (Binding<AndroidDeferredManager>) linker.requestBinding("org.jdeferred.android.AndroidDeferredManager", PersonalInformationFragment.class,
                this.getClass().getClassLoader());

        // The flags are false for requiring injections and true for library, so the base class
        // link may have no injectable fields of its own.
        this.supertype = (Binding<AbstractRecargaFragment>)linker.requestBinding("members/com.vellevo.recarga.activity.AbstractRecargaFragment",
            PersonalInformationFragment.class, this.getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this.userService);
        injectMembersBindings.add(this.contextService);
        injectMembersBindings.add(this.preferencesService);
        injectMembersBindings.add(this.notificationService);
        injectMembersBindings.add(this.deferredManager);

        // Listing the supertype makes the linker resolve it before injectMembers delegates to it.
        injectMembersBindings.add(this.supertype);
    }

    @Override
    public PersonalInformationFragment get() {
        PersonalInformationFragment result = new PersonalInformationFragment();
        this.injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(PersonalInformationFragment personalInformation) {
        // Fields are set by direct access, so the target fields in the fragment must stay
        // non-private and reachable from this package.
        personalInformation.userService = this.userService.get();
        personalInformation.contextService = this.contextService.get();
        personalInformation.preferencesService = this.preferencesService.get();
        personalInformation.notificationService = this.notificationService.get();
        personalInformation.deferredManager = this.deferredManager.get();

        // Runs after this class's own fields are set, so the inherited injected fields are filled
        // on the same object.
        this.supertype.injectMembers(personalInformation);
    }

}

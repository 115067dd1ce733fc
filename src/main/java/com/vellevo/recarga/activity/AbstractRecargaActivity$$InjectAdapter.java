/*
 * Dagger members-injection binding that fills the injected service fields of
 * AbstractRecargaActivity. The linker first calls attach, which resolves eleven service bindings
 * by their class-name keys and one members binding for the AbstractActivity superclass.
 * getDependencies then reports all twelve so the object graph can be checked and linked.
 * injectMembers takes a value from each service binding and stores it in the matching
 * package-private field, then hands the same object to the superclass binding. The binding fields
 * stay null until attach has run, so attach must precede the other two methods.
 */
package com.vellevo.recarga.activity;

import com.obvatia.android.activities.UiLifecycleHelper;
import com.vellevo.recarga.services.AuthenticationService;
import com.vellevo.recarga.services.ErrorService;
import com.vellevo.recarga.services.NotificationService;
import com.vellevo.recarga.services.PermissionsService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.RouterService;
import com.vellevo.recarga.services.ShareService;
import com.vellevo.recarga.services.TrackingService;
import com.vellevo.recarga.services.UserService;
import com.vellevo.recarga.services.events.RecargaEventsService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger injection adapter for AbstractRecargaActivity.
 */
public final class AbstractRecargaActivity$$InjectAdapter extends Binding<AbstractRecargaActivity>  {
    private Binding<AuthenticationService> authenticationService;
    private Binding<ErrorService> errorService;
    private Binding<RouterService> routerService;
    private Binding<TrackingService> trackingService;
    private Binding<UiLifecycleHelper> uiLifecycleHelper;
    private Binding<NotificationService> notificationService;
    private Binding<RecargaEventsService> eventsService;
    private Binding<ShareService> shareService;
    private Binding<UserService> userService;
    private Binding<PreferencesService> preferencesService;
    private Binding<PermissionsService> permissionsService;
    /**
     * Members binding for the superclass, used so that fields declared in AbstractActivity are
     * injected on the same object after this class's own fields.
     */
    private Binding<com.obvatia.android.activities.AbstractActivity> supertype;

    public AbstractRecargaActivity$$InjectAdapter() {
        // A null provide key means this binding cannot construct an activity and only injects
        // members of one the platform already created; false marks it as not a singleton.
        super(null, "members/com.vellevo.recarga.activity.AbstractRecargaActivity", false, AbstractRecargaActivity.class);
    }

    /**
     * Used internally by dagger to request the bindings of the injected fields.
     */
    @Override
    public final void attach(Linker linker) {
        // Each key is the fully qualified type name, so a module must bind exactly that type, and
        // the requesting class is passed so that a missing binding can be reported against
        // AbstractRecargaActivity.
        trackingService = (Binding<TrackingService>) linker.requestBinding("com.vellevo.recarga.services.TrackingService",
                AbstractRecargaActivity.class, getClass().getClassLoader());
        uiLifecycleHelper = (Binding<UiLifecycleHelper>) linker.requestBinding("com.obvatia.android.activities.UiLifecycleHelper",
                AbstractRecargaActivity.class, getClass().getClassLoader());
        routerService = (Binding<RouterService>) linker.requestBinding("com.vellevo.recarga.services.RouterService",
                AbstractRecargaActivity.class, getClass().getClassLoader());
        errorService = (Binding<ErrorService>) linker.requestBinding("com.vellevo.recarga.services.ErrorService",
                AbstractRecargaActivity.class, getClass().getClassLoader());
        preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.vellevo.recarga.services.PreferencesService",
                AbstractRecargaActivity.class, getClass().getClassLoader());
        authenticationService = (Binding<AuthenticationService>) linker.requestBinding("com.vellevo.recarga.services.AuthenticationService",
                AbstractRecargaActivity.class, getClass().getClassLoader());
        userService = (Binding<UserService>) linker.requestBinding("com.vellevo.recarga.services.UserService",
                AbstractRecargaActivity.class, getClass().getClassLoader());
        notificationService = (Binding<NotificationService>) linker.requestBinding("com.vellevo.recarga.services.NotificationService",
                AbstractRecargaActivity.class, getClass().getClassLoader());
        shareService = (Binding<ShareService>) linker.requestBinding("com.vellevo.recarga.services.ShareService",
                AbstractRecargaActivity.class, getClass().getClassLoader());
        permissionsService = (Binding<PermissionsService>) linker.requestBinding("com.vellevo.recarga.services.PermissionsService",
                AbstractRecargaActivity.class, getClass().getClassLoader());
        eventsService = (Binding<RecargaEventsService>) linker.requestBinding("com.vellevo.recarga.services.events.RecargaEventsService",
                AbstractRecargaActivity.class, getClass().getClassLoader());

        // The members key has the "members/" prefix; false means the superclass need not declare
        // injectable fields, and true lets it be treated as library code, so a missing or empty
        // superclass binding is not an error.
        supertype = (Binding<com.obvatia.android.activities.AbstractActivity>)linker.requestBinding(
                "members/com.obvatia.android.activities.AbstractActivity", AbstractRecargaActivity.class,
                getClass().getClassLoader(), false, true);
    }

    /**
     * Used internally by dagger to collect all fields.
     */
    @Override
    public final void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectMembersBindings) {
        // Every binding goes into the members set and none into the plain set, because all twelve
        // are field or superclass injections and none is a constructor argument.
        injectMembersBindings.add(trackingService);
        injectMembersBindings.add(uiLifecycleHelper);
        injectMembersBindings.add(routerService);
        injectMembersBindings.add(errorService);
        injectMembersBindings.add(preferencesService);
        injectMembersBindings.add(authenticationService);
        injectMembersBindings.add(userService);
        injectMembersBindings.add(notificationService);
        injectMembersBindings.add(shareService);
        injectMembersBindings.add(permissionsService);
        injectMembersBindings.add(eventsService);
        injectMembersBindings.add(supertype);
    }

    /**
     * Used internally by dagger to inject all fields.
     */
    @Override
    public final void injectMembers(AbstractRecargaActivity object) {
        // Each get() asks the linked binding for an instance; whether that is a fresh or a shared
        // object depends on how the module declared it.
        object.trackingService = trackingService.get();
        object.uiLifecycleHelper = uiLifecycleHelper.get();
        object.routerService = routerService.get();
        object.errorService = errorService.get();
        object.preferencesService = preferencesService.get();
        object.authenticationService = authenticationService.get();
        object.userService = userService.get();
        object.notificationService = notificationService.get();
        object.shareService = shareService.get();
        object.permissionsService = permissionsService.get();
        object.eventsService = eventsService.get();
        // The superclass binding runs last, so superclass fields are set only after all of this
        // class's fields.
        supertype.injectMembers(object);
    }
}

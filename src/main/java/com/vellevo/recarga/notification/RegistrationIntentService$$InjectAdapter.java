/*
 * Dagger binding that fills the eight @Inject fields of RegistrationIntentService. The linker
 * first calls attach to obtain one binding per dependency, getDependencies then reports those
 * bindings to the graph, and injectMembers copies each binding's value into the service's
 * package-private fields. The binding fields are only assigned in attach, so get or injectMembers
 * must not run before attach.
 */
package com.vellevo.recarga.notification;

import com.path.android.jobqueue.JobManager;
import com.vellevo.recarga.services.AuthenticationService;
import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.NotificationService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.TrackingService;
import com.vellevo.recarga.services.UserService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import org.jdeferred.android.AndroidDeferredManager;

/**
 * A {@code Binding<RegistrationIntentService>} that injects the members of {@link RegistrationIntentService}.
 */
public final class RegistrationIntentService$$InjectAdapter extends Binding<RegistrationIntentService> {
    private Binding<ContextService> contextService;
    private Binding<TrackingService> trackingService;
    private Binding<PreferencesService> preferencesService;
    private Binding<AuthenticationService> authenticationService;
    private Binding<NotificationService> notificationService;
    private Binding<UserService> userService;
    private Binding<JobManager> jobManager;
    private Binding<AndroidDeferredManager> deferredManager;

    public RegistrationIntentService$$InjectAdapter() {
        // The binding is keyed by the class name for provision and by the members/ prefixed name
        // for field injection; false marks it as non-singleton, so each get() builds a new
        // service.
        super("com.vellevo.recarga.notification.RegistrationIntentService", "members/com.vellevo.recarga.notification.RegistrationIntentService", false, RegistrationIntentService.class);
    }

    /**
     * Used internally to obtain bindings for the dependencies of this binding.
     */
    @Override
    @SuppressWarnings("unchecked")
    public final void attach(Linker linker) {
        // Each dependency is requested by its fully qualified type name, with the service class
        // named as the requester, and is loaded through this adapter's class loader.
        contextService = (Binding<ContextService>) linker.requestBinding("com.vellevo.recarga.services.ContextService", RegistrationIntentService.class, getClass().getClassLoader());
        trackingService = (Binding<TrackingService>) linker.requestBinding("com.vellevo.recarga.services.TrackingService", RegistrationIntentService.class, getClass().getClassLoader());
        preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.vellevo.recarga.services.PreferencesService", RegistrationIntentService.class, getClass().getClassLoader());
        authenticationService = (Binding<AuthenticationService>) linker.requestBinding("com.vellevo.recarga.services.AuthenticationService", RegistrationIntentService.class, getClass().getClassLoader());
        notificationService = (Binding<NotificationService>) linker.requestBinding("com.vellevo.recarga.services.NotificationService", RegistrationIntentService.class, getClass().getClassLoader());
        userService = (Binding<UserService>) linker.requestBinding("com.vellevo.recarga.services.UserService", RegistrationIntentService.class, getClass().getClassLoader());
        jobManager = (Binding<JobManager>) linker.requestBinding("com.path.android.jobqueue.JobManager", RegistrationIntentService.class, getClass().getClassLoader());
        deferredManager = (Binding<AndroidDeferredManager>) linker.requestBinding("org.jdeferred.android.AndroidDeferredManager", RegistrationIntentService.class, getClass().getClassLoader());
    }

    /**
     * Adds the bindings needed to inject the members of {@link RegistrationIntentService}.
     */
    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All eight go into the members set and none into the get set, because the service is
        // built with its no-argument constructor and only its fields need them.
        injectMembersBindings.add(contextService);
        injectMembersBindings.add(trackingService);
        injectMembersBindings.add(preferencesService);
        injectMembersBindings.add(authenticationService);
        injectMembersBindings.add(notificationService);
        injectMembersBindings.add(userService);
        injectMembersBindings.add(jobManager);
        injectMembersBindings.add(deferredManager);
    }

    @Override
    public final RegistrationIntentService get() {
        // The object is built with the public no-argument constructor and then field-injected; the
        // service also asks for its own injection in onCreate.
        RegistrationIntentService result = new RegistrationIntentService();
        injectMembers(result);
        return result;
    }

    @Override
    public final void injectMembers(RegistrationIntentService object) {
        // Values come from each binding's get(), so whether a dependency is shared or new per call
        // is decided by that binding, not here.
        object.contextService = contextService.get();
        object.trackingService = trackingService.get();
        object.preferencesService = preferencesService.get();
        object.authenticationService = authenticationService.get();
        object.notificationService = notificationService.get();
        object.userService = userService.get();
        object.jobManager = jobManager.get();
        object.deferredManager = deferredManager.get();
    }
}

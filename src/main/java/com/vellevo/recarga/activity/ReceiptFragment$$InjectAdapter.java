/*
 * Builds and fills a ReceiptFragment for the injection framework, and its calls must come in a
 * fixed order. attach resolves one binding per injected field, plus a members-only binding for
 * AbstractRecargaFragment. getDependencies then reports all of them as permissive dependencies.
 * Only after that can get or injectMembers copy each binding's current instance into the
 * fragment's fields. The adapter writes protected and package-private fields directly, so it has
 * to stay in the fragment's package.
 */
package com.vellevo.recarga.activity;

import com.android.volley.toolbox.ImageLoader;
import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.NotificationService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.ShareService;
import com.vellevo.recarga.services.UserService;
import com.vellevo.recarga.services.events.RecargaEventsService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injects the dependencies of ReceiptFragment. When attached, this injector
 * requests the bindings of every @Inject-annotated field.
 *
 * At injection time, the injector assigns each dependency to its @Inject-annotated field.
 */
public final class ReceiptFragment$$InjectAdapter extends Binding<ReceiptFragment> {

    private Binding<NotificationService> notificationService;
    private Binding<PreferencesService> preferencesService;
    private Binding<UserService> userService;
    private Binding<ContextService> contextService;
    private Binding<ShareService> shareService;
    private Binding<ImageLoader> imageLoader;
    private Binding<RecargaEventsService> eventsService;
    /**
     * Members-only binding for the superclass. It fills AbstractRecargaFragment's own injected
     * fields after this class's fields are set.
     */
    private Binding<AbstractRecargaFragment> supertype;

    public ReceiptFragment$$InjectAdapter() {
        // The first key names the provided type and the second names field injection of the same
        // class. The false flag means no single shared instance, so every get call builds a new
        // fragment.
        super("com.vellevo.recarga.activity.ReceiptFragment", "members/com.vellevo.recarga.activity.ReceiptFragment", false, ReceiptFragment.class);
    }

    /**
     * Used internally by Dagger to fetch dependencies.
     */
    @Override
    @SuppressWarnings("unchecked")
    public final void attach(Linker linker) {
        // Keys are fully qualified class names, and ReceiptFragment.class is recorded as the class
        // that requires each binding.
        notificationService = (Binding<NotificationService>) linker.requestBinding("com.vellevo.recarga.services.NotificationService", ReceiptFragment.class, getClass().getClassLoader());
        preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.vellevo.recarga.services.PreferencesService", ReceiptFragment.class, getClass().getClassLoader());
        userService = (Binding<UserService>) linker.requestBinding("com.vellevo.recarga.services.UserService", ReceiptFragment.class, getClass().getClassLoader());
        contextService = (Binding<ContextService>) linker.requestBinding("com.vellevo.recarga.services.ContextService", ReceiptFragment.class, getClass().getClassLoader());
        shareService = (Binding<ShareService>) linker.requestBinding("com.vellevo.recarga.services.ShareService", ReceiptFragment.class, getClass().getClassLoader());
        imageLoader = (Binding<ImageLoader>) linker.requestBinding("com.android.volley.toolbox.ImageLoader", ReceiptFragment.class, getClass().getClassLoader());
        eventsService = (Binding<RecargaEventsService>) linker.requestBinding("com.vellevo.recarga.services.events.RecargaEventsService", ReceiptFragment.class, getClass().getClassLoader());
        // This key has the members/ prefix, so the superclass binding is asked only to inject
        // fields into an existing object, never to construct one.
        supertype = (Binding<AbstractRecargaFragment>) linker.requestBinding("members/com.vellevo.recarga.activity.AbstractRecargaFragment", ReceiptFragment.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Used internally by Dagger to collect the bindings of member fields.
     */
    @Override
    public final void getDependencies(Set<Binding<?>> injectableBindings, Set<Binding<?>> permissiveBindings) {
        // All eight bindings go into permissiveBindings; nothing is added to injectableBindings.
        permissiveBindings.add(notificationService);
        permissiveBindings.add(preferencesService);
        permissiveBindings.add(userService);
        permissiveBindings.add(contextService);
        permissiveBindings.add(shareService);
        permissiveBindings.add(imageLoader);
        permissiveBindings.add(eventsService);
        permissiveBindings.add(supertype);
    }

    /**
     * Returns an instance of {@code ReceiptFragment}. First uses the no-arg
     * constructor and then injects each injectable member.
     */
    @Override
    public final ReceiptFragment get() {
        // Built through the no-arg constructor, so ReceiptFragment must keep a public no-arg
        // constructor for get to work.
        ReceiptFragment result = new ReceiptFragment();
        injectMembers(result);
        return result;
    }

    /**
     * Injects the member fields of {@code member} and then those of its superclass.
     */
    @Override
    public final void injectMembers(ReceiptFragment member) {
        // Each get() runs at injection time. Whether two fragments share a service instance
        // depends on that service's own binding.
        member.notificationService = notificationService.get();
        member.preferencesService = preferencesService.get();
        member.userService = userService.get();
        member.contextService = contextService.get();
        member.shareService = shareService.get();
        member.imageLoader = imageLoader.get();
        member.eventsService = eventsService.get();
        // Runs last, so the superclass fields are set only after all seven subclass fields have
        // been assigned.
        supertype.injectMembers(member);
    }

}

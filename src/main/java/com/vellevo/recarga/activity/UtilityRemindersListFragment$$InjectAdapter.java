package com.vellevo.recarga.activity;

import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.UserService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link UtilityRemindersListFragment}'s constructor
 * and members parameters.
 */
public final class UtilityRemindersListFragment$$InjectAdapter extends Binding<UtilityRemindersListFragment> {

    /**
     * Parameters for {@link UtilityRemindersListFragment}'s members.
     */
    private Binding<UserService> userService;
    private Binding<PreferencesService> preferencesService;

    /**
     * Members binding of the {@link AbstractRecargaFragment} supertype.
     */
    private Binding<AbstractRecargaFragment> supertype;

    /**
     * The provider key is the class name and the members key adds the "members/" prefix. The false
     * flag means no singleton, so each get builds a new fragment.
     */
    public UtilityRemindersListFragment$$InjectAdapter() {
        super("com.vellevo.recarga.activity.UtilityRemindersListFragment",
            "members/com.vellevo.recarga.activity.UtilityRemindersListFragment",
            false,
            UtilityRemindersListFragment.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    public final void attach(Linker linker) {
        // Keys are fully qualified class names and must match the bindings in the graph, or
        // linking fails.
        userService = (Binding<UserService>) linker.requestBinding(
            "com.vellevo.recarga.services.UserService",
            UtilityRemindersListFragment.class,
            getClass().getClassLoader());
        preferencesService = (Binding<PreferencesService>) linker.requestBinding(
            "com.vellevo.recarga.services.PreferencesService",
            UtilityRemindersListFragment.class,
            getClass().getClassLoader());
        // With mustHaveInjections false and library true, the supertype links even when it
        // declares no injectable fields.
        supertype = (Binding<AbstractRecargaFragment>) linker.requestBinding(
            "members/com.vellevo.recarga.activity.AbstractRecargaFragment",
            UtilityRemindersListFragment.class,
            getClass().getClassLoader(),
            /* mustHaveInjections */ false,
            /* library */ true);
    }

    /**
     * Used internally obtain dependency information, such as for cyclical
     * graphs.
     */
    @Override
    public final void getDependencies(Set<Binding<?>> getBindings,
                                Set<Binding<?>> injectMembersBindings) {
        // All three are members bindings. None goes into getBindings because the constructor takes
        // no arguments.
        injectMembersBindings.add(userService);
        injectMembersBindings.add(preferencesService);
        injectMembersBindings.add(supertype);
    }

    /**
     * Returns the fully provisioned instance satisfying the contract for
     * {@code Provider<UtilityRemindersListFragment>}.
     */
    @Override
    public final UtilityRemindersListFragment get() {
        UtilityRemindersListFragment result = new UtilityRemindersListFragment();
        injectMembers(result);
        return result;
    }

    /**
     * Injects any {@code @Inject} annotated fields in the given instance,
     * satisfying the contract for {@code Provider<UtilityRemindersListFragment>}.
     */
    @Override
    public final void injectMembers(UtilityRemindersListFragment object) {
        // The subclass's package-private fields are set first, then the supertype binding injects
        // the inherited fields.
        object.userService = userService.get();
        object.preferencesService = preferencesService.get();
        supertype.injectMembers(object);
    }

}

/*
 * Dagger binding that builds IdentifyActivity instances. attach must resolve the ContextService
 * binding and the AbstractActivity members binding before use. injectMembers sets contextService
 * and then delegates to the superclass binding, which fills the inherited services.
 */
package com.vellevo.recarga.activity;

import com.vellevo.recarga.services.ContextService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link IdentifyActivity IdentifyActivity}.
 */
public final class IdentifyActivity$$InjectAdapter extends Binding<IdentifyActivity> {
    private Binding<ContextService> contextService;
    private Binding<AbstractActivity> supertype;

    public IdentifyActivity$$InjectAdapter() {
        // The false flag marks the binding as not a singleton, and get builds a new activity on
        // each call.
        super("com.vellevo.recarga.activity.IdentifyActivity", "members/com.vellevo.recarga.activity.IdentifyActivity", false, com.vellevo.recarga.activity.IdentifyActivity.class);
    }

    @Override
    public void attach(Linker linker) {
        contextService = (Binding<ContextService>) linker.requestBinding(
                "com.vellevo.recarga.services.ContextService", com.vellevo.recarga.activity.IdentifyActivity.class, getClass().getClassLoader());
        supertype = (Binding<AbstractActivity>) linker.requestBinding(
                "members/com.vellevo.recarga.activity.AbstractActivity", com.vellevo.recarga.activity.IdentifyActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both bindings are member dependencies only, because the activity is built with its
        // no-argument constructor.
        injectMembersBindings.add(contextService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public IdentifyActivity get() {
        IdentifyActivity result = new IdentifyActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(IdentifyActivity object) {
        object.contextService = contextService.get();
        // Delegating lets the superclass binding fill fields such as errorService, userService and
        // routerService that IdentifyActivity uses.
        supertype.injectMembers(object);
    }
}

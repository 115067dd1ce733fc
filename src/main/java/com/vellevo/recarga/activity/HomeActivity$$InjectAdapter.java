/*
 * Dagger binding for HomeActivity. attach requests the ContextService binding and the members
 * binding of AbstractDrawerActivity, and getDependencies reports both as member-injection
 * dependencies. injectMembers sets contextService and then lets the supertype binding fill the
 * inherited fields; get builds an activity with the no-argument constructor and injects it. attach
 * must run before get or injectMembers, because both binding fields start null.
 */
package com.vellevo.recarga.activity;

import com.vellevo.recarga.services.ContextService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class HomeActivity$$InjectAdapter extends Binding<HomeActivity> {

    /** binding to contextService */
    private Binding<ContextService> contextService;

    /** binding to supertype */
    private Binding<AbstractDrawerActivity> supertype;

    public HomeActivity$$InjectAdapter() {
        // Passes the provide key, the members key, false for the singleton flag, and the class
        // used for member injection.
        super("com.vellevo.recarga.activity.HomeActivity", "members/com.vellevo.recarga.activity.HomeActivity", false, HomeActivity.class);
    }

    @Override // dagger.internal.Binding
    public final void attach(Linker linker) {
        this.contextService = (Binding<ContextService>) linker.requestBinding("com.vellevo.recarga.services.ContextService", HomeActivity.class, getClass().getClassLoader());
        this.supertype = (Binding<AbstractDrawerActivity>) linker.requestBinding("members/com.vellevo.recarga.activity.AbstractDrawerActivity", HomeActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override // dagger.internal.Binding
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this.contextService);
        injectMembersBindings.add(this.supertype);
    }

    @Override // javax.inject.Provider
    public final HomeActivity get() {
        HomeActivity result = new HomeActivity();
        injectMembers(result);
        return result;
    }

    @Override // dagger.internal.Binding
    public final void injectMembers(HomeActivity object) {
        // Writes the package-visible field directly, then hands the inherited fields to the
        // AbstractDrawerActivity binding.
        object.contextService = this.contextService.get();
        this.supertype.injectMembers(object);
    }
}

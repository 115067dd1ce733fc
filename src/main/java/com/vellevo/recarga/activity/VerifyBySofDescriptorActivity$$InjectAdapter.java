/*
 * Builds VerifyBySofDescriptorActivity instances and fills their injected fields for Dagger.
 * attach looks up the ContextService binding and the AbstractActivity members binding, and
 * getDependencies reports both as member-injection dependencies. injectMembers sets contextService
 * first and then hands the same object to the superclass binding for the inherited fields. attach
 * has to run before get or injectMembers, because both read the bindings it stores.
 */
package com.vellevo.recarga.activity;

import com.vellevo.recarga.services.ContextService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class VerifyBySofDescriptorActivity$$InjectAdapter extends Binding<VerifyBySofDescriptorActivity> {
  private Binding<ContextService> contextService;
  private Binding<AbstractActivity> supertype;

  public VerifyBySofDescriptorActivity$$InjectAdapter() {
    // The first key is the provider key and the members/ key is the member-injection key. The
    // false flag marks the binding as not a singleton, so each get builds a new activity.
    super("com.vellevo.recarga.activity.VerifyBySofDescriptorActivity", "members/com.vellevo.recarga.activity.VerifyBySofDescriptorActivity", false, VerifyBySofDescriptorActivity.class);
  }

  @Override
  public final void attach(Linker linker) {
    contextService = (Binding<ContextService>) linker.requestBinding("com.vellevo.recarga.services.ContextService", VerifyBySofDescriptorActivity.class, getClass().getClassLoader());
    // The members/ prefix asks for AbstractActivity's field-injection binding, not a provider of
    // that type, so only the superclass's own injected fields are handled by it.
    supertype = (Binding<AbstractActivity>) linker.requestBinding("members/com.vellevo.recarga.activity.AbstractActivity", VerifyBySofDescriptorActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(contextService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public final VerifyBySofDescriptorActivity get() {
    VerifyBySofDescriptorActivity result = new VerifyBySofDescriptorActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public final void injectMembers(VerifyBySofDescriptorActivity object) {
    object.contextService = contextService.get();
    // The superclass fields are filled after this class's own field, in that order.
    supertype.injectMembers(object);
  }
}

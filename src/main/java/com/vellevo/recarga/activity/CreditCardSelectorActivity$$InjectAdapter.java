/*
 * Dagger binding that builds CreditCardSelectorActivity instances and fills their injected fields.
 * attach asks the linker for the ContextService binding and for the members-injection binding of
 * AbstractFragmentActivity. getDependencies reports both so the graph can be checked.
 * injectMembers sets contextService and then hands the object to the superclass binding. attach
 * must run before get or injectMembers, because both binding fields stay null until then.
 */
package com.vellevo.recarga.activity;

import com.vellevo.recarga.services.ContextService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CreditCardSelectorActivity$$InjectAdapter extends Binding<CreditCardSelectorActivity> {
  private Binding<ContextService> contextService;
  private Binding<AbstractFragmentActivity> supertype;

  public CreditCardSelectorActivity$$InjectAdapter() {
    // The false flag marks the binding as not a singleton, so every get() call creates a fresh
    // activity.
    super("com.vellevo.recarga.activity.CreditCardSelectorActivity", "members/com.vellevo.recarga.activity.CreditCardSelectorActivity", false, CreditCardSelectorActivity.class);
  }

  @Override
  public final void attach(Linker linker) {
    contextService = (Binding<ContextService>)linker.requestBinding("com.vellevo.recarga.services.ContextService", CreditCardSelectorActivity.class, getClass().getClassLoader());
    // The "members/" key asks for field injection of the superclass rather than a provider, so its
    // injected fields are filled as well.
    supertype = (Binding<AbstractFragmentActivity>)linker.requestBinding("members/com.vellevo.recarga.activity.AbstractFragmentActivity", CreditCardSelectorActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go in the members-injection set, not the get set, because the activity is built with a
    // no-argument constructor and only its fields are injected.
    injectMembersBindings.add(contextService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public final CreditCardSelectorActivity get() {
    CreditCardSelectorActivity result = new CreditCardSelectorActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public final void injectMembers(CreditCardSelectorActivity object) {
    object.contextService = contextService.get();
    supertype.injectMembers(object);
  }

}

/*
 * Dagger members-injection binding for AbstractPreShoppingCartFragment. It resolves the
 * ErrorService binding and the superclass members binding, sets errorService, then lets the
 * superclass binding inject the rest.
 */
package com.vellevo.recarga.activity;

import com.vellevo.recarga.services.ErrorService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class AbstractPreShoppingCartFragment$$InjectAdapter extends Binding<AbstractPreShoppingCartFragment> {
  private Binding<ErrorService> errorService;
  private Binding<AbstractRecargaFragment> supertype;

  public AbstractPreShoppingCartFragment$$InjectAdapter() {
    // The null provide key means instances come from elsewhere and only have their members
    // injected.
    super(null, "members/com.vellevo.recarga.activity.AbstractPreShoppingCartFragment", false, com.vellevo.recarga.activity.AbstractPreShoppingCartFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    errorService = (Binding<ErrorService>) linker.requestBinding("com.vellevo.recarga.services.ErrorService", com.vellevo.recarga.activity.AbstractPreShoppingCartFragment.class, getClass().getClassLoader());
    supertype = (Binding<AbstractRecargaFragment>) linker.requestBinding("members/com.vellevo.recarga.activity.AbstractRecargaFragment", com.vellevo.recarga.activity.AbstractPreShoppingCartFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings are members-injection dependencies, since the graph never calls a constructor
    // through this adapter.
    injectMembersBindings.add(errorService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(com.vellevo.recarga.activity.AbstractPreShoppingCartFragment object) {
    object.errorService = errorService.get();
    // Runs after errorService is set and continues the chain up to AbstractRecargaFragment.
    supertype.injectMembers(object);
  }

}

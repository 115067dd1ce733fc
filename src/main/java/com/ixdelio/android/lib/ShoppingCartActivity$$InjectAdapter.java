/*
 * Creates ShoppingCartActivity objects and injects their fields for Dagger 1. attach looks up the
 * PreferencesService binding and the AbstractActivity members binding. getDependencies lists both
 * only as members-injection needs, because construction takes no arguments. injectMembers fills
 * preferencesService and then lets the supertype binding inject the inherited fields.
 */
package com.ixdelio.android.lib;

import com.ixdelio.android.lib.services.PreferencesService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ShoppingCartActivity$$InjectAdapter extends Binding<ShoppingCartActivity> {
  private Binding<PreferencesService> preferencesService;
  private Binding<AbstractActivity> supertype;

  public ShoppingCartActivity$$InjectAdapter() {
    super("com.ixdelio.android.lib.ShoppingCartActivity", "members/com.ixdelio.android.lib.ShoppingCartActivity", false, ShoppingCartActivity.class);
  }
  @Override
  public final void attach(Linker linker) {
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.ixdelio.android.lib.services.PreferencesService", ShoppingCartActivity.class, getClass().getClassLoader());
    // The false flag lets linking succeed even when AbstractActivity has no injectable members,
    // and the true flag marks the binding as a library binding.
    supertype = (Binding<AbstractActivity>) linker.requestBinding("members/com.ixdelio.android.lib.AbstractActivity", ShoppingCartActivity.class, getClass().getClassLoader(), false, true);
  }
  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(preferencesService);
    injectMembersBindings.add(supertype);
  }
  @Override
  public final ShoppingCartActivity get() {
    ShoppingCartActivity result = new ShoppingCartActivity();
    injectMembers(result);
    return result;
  }
  @Override
  public final void injectMembers(ShoppingCartActivity object) {
    object.preferencesService = preferencesService.get();
    supertype.injectMembers(object);
  }
}

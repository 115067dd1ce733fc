/*
 * Dagger 1 binding that creates ShoppingSession objects. attach resolves the PreferencesService
 * and OrdersService bindings by key, and getDependencies lists them as field-injection
 * dependencies. get calls the no-argument constructor and then injectMembers, which assigns both
 * package-visible fields. attach must have run before get or injectMembers, because both read the
 * bindings it stores.
 */
package com.ixdelio.android.lib.services;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ShoppingSession$$InjectAdapter extends Binding<ShoppingSession> {
  private Binding<PreferencesService> preferencesService;
  private Binding<OrdersService> ordersService;

  public ShoppingSession$$InjectAdapter() {
    // The third argument false marks the binding as not singleton, so each get() builds a new
    // ShoppingSession with freshly injected fields.
    super("com.ixdelio.android.lib.services.ShoppingSession", "members/com.ixdelio.android.lib.services.ShoppingSession", false, ShoppingSession.class);
  }

  @Override
  public void attach(Linker linker) {
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.ixdelio.android.lib.services.PreferencesService", ShoppingSession.class, getClass().getClassLoader());
    ordersService = (Binding<OrdersService>) linker.requestBinding("com.ixdelio.android.lib.services.OrdersService", ShoppingSession.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(preferencesService);
    injectMembersBindings.add(ordersService);
  }

  @Override
  public ShoppingSession get() {
    ShoppingSession result = new ShoppingSession();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ShoppingSession object) {
    object.preferencesService = preferencesService.get();
    object.ordersService = ordersService.get();
  }
}

/*
 * Wires the fragment's two service fields and its parent class's members through the Dagger 1
 * linker. The linker must call attach first so that each field binding is set before get or
 * injectMembers reads it. getDependencies then reports all three bindings as member-injection
 * dependencies and none as constructor dependencies.
 */
package com.ixdelio.android.lib;

import com.ixdelio.android.lib.services.OrdersService;
import com.ixdelio.android.lib.services.PreferencesService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ShoppingCartDeliveryItemsFragment$$InjectAdapter extends Binding<ShoppingCartDeliveryItemsFragment> {
  private Binding<OrdersService> ordersService;
  private Binding<PreferencesService> preferencesService;
  private Binding<AbstractMainFragment> supertype;

  public ShoppingCartDeliveryItemsFragment$$InjectAdapter() {
    // The false flag makes this binding non-singleton, so each get call builds a new fragment.
    super("com.ixdelio.android.lib.ShoppingCartDeliveryItemsFragment", "members/com.ixdelio.android.lib.ShoppingCartDeliveryItemsFragment", false, ShoppingCartDeliveryItemsFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    ordersService = (Binding<OrdersService>) linker.requestBinding("com.ixdelio.android.lib.services.OrdersService", ShoppingCartDeliveryItemsFragment.class, getClass().getClassLoader());
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.ixdelio.android.lib.services.PreferencesService", ShoppingCartDeliveryItemsFragment.class, getClass().getClassLoader());
    // The members/ key asks for the parent's member injector rather than a provider, so it can
    // fill the fields declared in AbstractMainFragment.
    supertype = (Binding<AbstractMainFragment>) linker.requestBinding("members/com.ixdelio.android.lib.AbstractMainFragment", ShoppingCartDeliveryItemsFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(ordersService);
    injectMembersBindings.add(preferencesService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ShoppingCartDeliveryItemsFragment get() {
    ShoppingCartDeliveryItemsFragment result = new ShoppingCartDeliveryItemsFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ShoppingCartDeliveryItemsFragment object) {
    object.ordersService = ordersService.get();
    object.preferencesService = preferencesService.get();
    // Runs after this class's own fields are set and fills the inherited ones on the same
    // instance.
    supertype.injectMembers(object);
  }

}

/*
 * Builds ShoppingCartFragment instances for Dagger and fills their injected fields: five services
 * the fragment uses directly, plus the fields declared in AbstractMainFragment. attach must run
 * before get or injectMembers, because the binding fields stay null until the linker resolves
 * them. get constructs a fragment and passes it to injectMembers, and injectMembers can also be
 * called on a fragment that was created elsewhere. Each dependency is read from its own binding at
 * injection time.
 */
package com.ixdelio.android.lib;

import com.android.volley.toolbox.ImageLoader;
import com.ixdelio.android.lib.services.OrdersService;
import com.ixdelio.android.lib.services.PreferencesService;
import com.vellevo.payments.android.service.CardsService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import org.jdeferred.android.AndroidDeferredManager;

/**
 * A binding from {@code members/com.ixdelio.android.lib.ShoppingCartFragment}
 * to an instance of {@code com.ixdelio.android.lib.ShoppingCartFragment}. Note that this
 * is an unscoped binding.
 */
@SuppressWarnings("ALL")
public final class ShoppingCartFragment$$InjectAdapter extends Binding<ShoppingCartFragment> {
  private Binding<PreferencesService> preferencesService;
  private Binding<OrdersService> ordersService;
  private Binding<CardsService> cardsService;
  private Binding<ImageLoader> imageLoader;
  private Binding<AndroidDeferredManager> deferredManager;
  private Binding<AbstractMainFragment> supertype;

  /**
   * Registers under the plain type key, used when Dagger must build a fragment, and under the
   * "members/" key, used when only field injection is wanted.
   */
  public ShoppingCartFragment$$InjectAdapter() {
    super("com.ixdelio.android.lib.ShoppingCartFragment", "members/com.ixdelio.android.lib.ShoppingCartFragment", false, ShoppingCartFragment.class);
  }

  @Override
  public final void attach(Linker linker) {
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.ixdelio.android.lib.services.PreferencesService", ShoppingCartFragment.class, getClass().getClassLoader());
    ordersService = (Binding<OrdersService>) linker.requestBinding("com.ixdelio.android.lib.services.OrdersService", ShoppingCartFragment.class, getClass().getClassLoader());
    cardsService = (Binding<CardsService>) linker.requestBinding("com.vellevo.payments.android.service.CardsService", ShoppingCartFragment.class, getClass().getClassLoader());
    imageLoader = (Binding<ImageLoader>) linker.requestBinding("com.android.volley.toolbox.ImageLoader", ShoppingCartFragment.class, getClass().getClassLoader());
    deferredManager = (Binding<AndroidDeferredManager>) linker.requestBinding("org.jdeferred.android.AndroidDeferredManager", ShoppingCartFragment.class, getClass().getClassLoader());
    // The supertype is requested by its "members/" key, so only its field injection is used and
    // AbstractMainFragment is never constructed here.
    supertype = (Binding<AbstractMainFragment>) linker.requestBinding("members/com.ixdelio.android.lib.AbstractMainFragment", ShoppingCartFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(preferencesService);
    injectMembersBindings.add(ordersService);
    injectMembersBindings.add(cardsService);
    injectMembersBindings.add(imageLoader);
    injectMembersBindings.add(deferredManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public final ShoppingCartFragment get() {
    ShoppingCartFragment result = new ShoppingCartFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public final void injectMembers(ShoppingCartFragment object) {
    object.preferencesService = preferencesService.get();
    object.ordersService = ordersService.get();
    object.cardsService = cardsService.get();
    object.imageLoader = imageLoader.get();
    object.deferredManager = deferredManager.get();
    // The superclass fields are filled last, after this class's own five fields.
    supertype.injectMembers(object);
  }

}

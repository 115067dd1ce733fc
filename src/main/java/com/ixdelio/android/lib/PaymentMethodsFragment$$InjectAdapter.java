package com.ixdelio.android.lib;

import com.ixdelio.android.lib.dataloader.ContextService;
import com.ixdelio.android.lib.services.OrdersService;
import com.ixdelio.android.lib.services.PreferencesService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<PaymentMethodsFragment>} implementation which satisfies
 * dependencies of {@code PaymentMethodsFragment} instances, which should be constructed
 * with {@code new PaymentMethodsFragment(...)}. Note that injection on
 * fields and methods is also supported.
 */
public final class PaymentMethodsFragment$$InjectAdapter
    extends Binding<PaymentMethodsFragment> {
  /**
   * These are filled in attach and read in injectMembers, so attach must run first.
   */
  private Binding<PreferencesService> preferencesService;
  private Binding<ContextService> contextService;
  private Binding<OrdersService> ordersService;
  private Binding<AbstractMainFragment> supertype;
  
  /**
   * Creates a binding for dependency injection, but does not perform the
   * lookup until the linking operation is performed.
   */
  public PaymentMethodsFragment$$InjectAdapter() {
    // The first key is for provision and the second for members injection. NOT_SINGLETON gives
    // every get() a fresh fragment.
    super("com.ixdelio.android.lib.PaymentMethodsFragment", "members/com.ixdelio.android.lib.PaymentMethodsFragment", NOT_SINGLETON, PaymentMethodsFragment.class);
  }
  
  /**
   * Performs the dependency lookup. This adapter stores a field for each
   * constructor parameter, field and method. In each linking operation, we
   * need to cross-reference the graph and provide those references here.
   */
  @Override
  public final void attach(Linker linker) {
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.ixdelio.android.lib.services.PreferencesService", PaymentMethodsFragment.class, getClass().getClassLoader());
    // ContextService is bound under its dataloader package name. Linking fails if the graph has no
    // binding for it.
    contextService = (Binding<ContextService>) linker.requestBinding("com.ixdelio.android.lib.dataloader.ContextService", PaymentMethodsFragment.class, getClass().getClassLoader());
    ordersService = (Binding<OrdersService>) linker.requestBinding("com.ixdelio.android.lib.services.OrdersService", PaymentMethodsFragment.class, getClass().getClassLoader());
    // The members binding of AbstractMainFragment lets injectMembers also fill the superclass's
    // injected fields.
    supertype = (Binding<AbstractMainFragment>) linker.requestBinding("members/com.ixdelio.android.lib.AbstractMainFragment", PaymentMethodsFragment.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Add each field binding to bindings which need injection.
   */
  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All dependencies are member injections because construction uses the no-argument
    // constructor. getBindings is left untouched.
    injectMembersBindings.add(preferencesService);
    injectMembersBindings.add(contextService);
    injectMembersBindings.add(ordersService);
    injectMembersBindings.add(supertype);
  }
  
  /**
   * Returns a new instance of {@code PaymentMethodsFragment} with
   * its injectable members injected.
   */
  @Override
  public final PaymentMethodsFragment get() {
    // The fragment keeps a no-argument constructor, which Android requires to recreate it.
    PaymentMethodsFragment result = new PaymentMethodsFragment();
    injectMembers(result);
    return result;
  }
  
  /**
   * Injects any {@code @Inject} annotated fields in the given instance.
   */
  @Override
  public final void injectMembers(PaymentMethodsFragment object) {
    // This class's fields are assigned first, and supertype then injects the inherited ones.
    object.preferencesService = preferencesService.get();
    object.contextService = contextService.get();
    object.ordersService = ordersService.get();
    supertype.injectMembers(object);
  }
}

package com.vellevo.recarga.activity;

import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.PreferencesService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<OfflinePaymentMethodsFragment>} implementation which satisfies
 * Dagger's required API.
 */
public final class OfflinePaymentMethodsFragment$$InjectAdapter extends Binding<OfflinePaymentMethodsFragment> {
  private Binding<ContextService> contextService;
  private Binding<PreferencesService> preferencesService;
  private Binding<AbstractRecargaFragment> supertype;

  public OfflinePaymentMethodsFragment$$InjectAdapter() {
    // The arguments are the provide key, the members key, the singleton flag (off here) and the
    // class that requires it.
    super("com.vellevo.recarga.activity.OfflinePaymentMethodsFragment", "members/com.vellevo.recarga.activity.OfflinePaymentMethodsFragment", false, OfflinePaymentMethodsFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // These keys must match the keys the module provides for these services, which are their fully
    // qualified class names.
    contextService = (Binding<ContextService>) linker.requestBinding("com.vellevo.recarga.services.ContextService", OfflinePaymentMethodsFragment.class, getClass().getClassLoader());
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.vellevo.recarga.services.PreferencesService", OfflinePaymentMethodsFragment.class, getClass().getClassLoader());
    // The supertype is requested by its members key, so that AbstractRecargaFragment's own
    // injected fields are filled in as well.
    supertype = (Binding<AbstractRecargaFragment>) linker.requestBinding("members/com.vellevo.recarga.activity.AbstractRecargaFragment", OfflinePaymentMethodsFragment.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to collect the bindings needed to inject members.
   */
  @SuppressWarnings("unchecked")
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are members bindings. Nothing is added to getBindings, because the constructor
    // takes no arguments.
    injectMembersBindings.add(contextService);
    injectMembersBindings.add(preferencesService);
    injectMembersBindings.add(supertype);
  }

  /**
   * Used internally to instantiate OfflinePaymentMethodsFragment and inject
   * its members.
   */
  @Override public OfflinePaymentMethodsFragment get() {
    // Fields are set only after construction, so they are not available inside the constructor.
    OfflinePaymentMethodsFragment result = new OfflinePaymentMethodsFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Used internally to inject members on injection targets as well as
   * any members in their supertypes.
   */
  @Override public void injectMembers(OfflinePaymentMethodsFragment object) {
    object.contextService = contextService.get();
    object.preferencesService = preferencesService.get();
    // This class's two services are assigned first, and then the supertype injects its fields.
    supertype.injectMembers(object);
  }
}

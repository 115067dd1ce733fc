/*
 * Dagger members-injection binding for AbstractPhoneFragment. attach looks up the bindings for its
 * two injected fields and for its superclass. injectMembers fills those fields, then hands the
 * object to the superclass binding.
 */
package com.vellevo.recarga.activity;

import com.vellevo.recarga.services.ContextService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import org.jdeferred.android.AndroidDeferredManager;

public final class AbstractPhoneFragment$$InjectAdapter extends Binding<AbstractPhoneFragment> {
  private Binding<ContextService> contextService;
  private Binding<AndroidDeferredManager> deferredManager;
  private Binding<AbstractPreShoppingCartFragment> supertype;

  public AbstractPhoneFragment$$InjectAdapter() {
    // No provide key is given, so the graph can only inject an existing instance and never
    // construct one.
    super(null, "members/com.vellevo.recarga.activity.AbstractPhoneFragment", false, com.vellevo.recarga.activity.AbstractPhoneFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    contextService = (Binding<ContextService>) linker.requestBinding("com.vellevo.recarga.services.ContextService", com.vellevo.recarga.activity.AbstractPhoneFragment.class, getClass().getClassLoader());
    deferredManager = (Binding<AndroidDeferredManager>) linker.requestBinding("org.jdeferred.android.AndroidDeferredManager", com.vellevo.recarga.activity.AbstractPhoneFragment.class, getClass().getClassLoader());
    // The superclass is requested by its members key, so its own injected fields are filled by its
    // adapter.
    supertype = (Binding<AbstractPreShoppingCartFragment>) linker.requestBinding("members/com.vellevo.recarga.activity.AbstractPreShoppingCartFragment", com.vellevo.recarga.activity.AbstractPhoneFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(contextService);
    injectMembersBindings.add(deferredManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(com.vellevo.recarga.activity.AbstractPhoneFragment object) {
    object.contextService = contextService.get();
    object.deferredManager = deferredManager.get();
    // The fragment's fields are set first, then the superclass chain, which continues through
    // AbstractPreShoppingCartFragment to AbstractRecargaFragment.
    supertype.injectMembers(object);
  }

}

/*
 * Dagger binding that builds CreditRequestConnectFragment instances and injects them. attach
 * resolves PreferencesService, AuthenticationService and the members binding of
 * AbstractRecargaFragment. getDependencies lists all three for graph checks. injectMembers sets
 * the two service fields and then delegates to the superclass binding. attach must come first,
 * since every binding field is null until it runs.
 */
package com.vellevo.recarga.activity;

import com.vellevo.recarga.services.AuthenticationService;
import com.vellevo.recarga.services.PreferencesService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CreditRequestConnectFragment$$InjectAdapter extends Binding<CreditRequestConnectFragment> {
  private Binding<PreferencesService> preferencesService;
  private Binding<AuthenticationService> authenticationService;
  private Binding<AbstractRecargaFragment> supertype;

  public CreditRequestConnectFragment$$InjectAdapter() {
    // Not a singleton, so every get() returns a new fragment.
    super("com.vellevo.recarga.activity.CreditRequestConnectFragment", "members/com.vellevo.recarga.activity.CreditRequestConnectFragment", false, CreditRequestConnectFragment.class);
  }

  @Override
  public final void attach(Linker linker) {
    preferencesService = (Binding<PreferencesService>)linker.requestBinding("com.vellevo.recarga.services.PreferencesService", CreditRequestConnectFragment.class, getClass().getClassLoader());
    authenticationService = (Binding<AuthenticationService>)linker.requestBinding("com.vellevo.recarga.services.AuthenticationService", CreditRequestConnectFragment.class, getClass().getClassLoader());
    // The "members/" key requests field injection for the superclass, so fields declared there,
    // such as the services the fragment uses without declaring, are filled too.
    supertype = (Binding<AbstractRecargaFragment>)linker.requestBinding("members/com.vellevo.recarga.activity.AbstractRecargaFragment", CreditRequestConnectFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(preferencesService);
    injectMembersBindings.add(authenticationService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public final CreditRequestConnectFragment get() {
    CreditRequestConnectFragment result = new CreditRequestConnectFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public final void injectMembers(CreditRequestConnectFragment object) {
    object.preferencesService = preferencesService.get();
    object.authenticationService = authenticationService.get();
    // The superclass runs last, after this class's own fields are set. Any binding the superclass
    // also sets for a same-named field does not touch these, because they are separate fields.
    supertype.injectMembers(object);
  }

}

/*
 * Fills the dependencies of VerifyPhoneFragment through Dagger. attach asks the linker for the
 * permissions service binding and for the members binding of AbstractRecargaFragment, and
 * getDependencies reports both as members bindings. get builds a fresh fragment and passes it to
 * injectMembers, which sets permissionsService and then lets the parent binding fill the inherited
 * fields. attach must run before get or injectMembers, since both read the bindings it stores.
 */
package com.vellevo.recarga.activity;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class VerifyPhoneFragment$$InjectAdapter extends Binding<VerifyPhoneFragment> {
  private Binding<com.vellevo.recarga.services.PermissionsService> permissionsService;
  private Binding<com.vellevo.recarga.activity.AbstractRecargaFragment> supertype;

  public VerifyPhoneFragment$$InjectAdapter() {
    // The false flag marks the binding as not a singleton, matching get creating a new fragment on
    // each call.
    super("com.vellevo.recarga.activity.VerifyPhoneFragment", "members/com.vellevo.recarga.activity.VerifyPhoneFragment", false, com.vellevo.recarga.activity.VerifyPhoneFragment.class);
  }

  @Override @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    permissionsService = (Binding<com.vellevo.recarga.services.PermissionsService>) linker.requestBinding("com.vellevo.recarga.services.PermissionsService", com.vellevo.recarga.activity.VerifyPhoneFragment.class, getClass().getClassLoader());
    supertype = (Binding<com.vellevo.recarga.activity.AbstractRecargaFragment>) linker.requestBinding("members/com.vellevo.recarga.activity.AbstractRecargaFragment", com.vellevo.recarga.activity.VerifyPhoneFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(permissionsService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public VerifyPhoneFragment get() {
    com.vellevo.recarga.activity.VerifyPhoneFragment result = new com.vellevo.recarga.activity.VerifyPhoneFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(com.vellevo.recarga.activity.VerifyPhoneFragment object) {
    object.permissionsService = permissionsService.get();
    supertype.injectMembers(object);
  }

}

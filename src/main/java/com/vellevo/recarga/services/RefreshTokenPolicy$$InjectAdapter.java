/*
 * Lets Dagger inject the fields of an existing RefreshTokenPolicy, which is built by one of its
 * constructors elsewhere. attach resolves the three service bindings plus the members binding of
 * the RetryPolicy superclass. injectMembers sets the three fields, then lets the superclass
 * binding inject its own members. attach must run first, since injectMembers reads the bindings it
 * sets.
 */
package com.vellevo.recarga.services;

import com.obvatia.android.services.AbstractService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class RefreshTokenPolicy$$InjectAdapter extends Binding<RefreshTokenPolicy> {
  private Binding<PreferencesService> preferencesService;
  private Binding<AuthenticationService> authenticationService;
  private Binding<ErrorService> errorService;
  private Binding<AbstractService.RetryPolicy> supertype;

  public RefreshTokenPolicy$$InjectAdapter() {
    // The null provide key registers this as members-only: it has no get override, so Dagger
    // injects into instances and never constructs them here.
    super(null, "members/com.vellevo.recarga.services.RefreshTokenPolicy", false, RefreshTokenPolicy.class);
  }

  @Override
  public void attach(Linker linker) {
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.vellevo.recarga.services.PreferencesService", RefreshTokenPolicy.class, getClass().getClassLoader());
    authenticationService = (Binding<AuthenticationService>) linker.requestBinding("com.vellevo.recarga.services.AuthenticationService", RefreshTokenPolicy.class, getClass().getClassLoader());
    errorService = (Binding<ErrorService>) linker.requestBinding("com.vellevo.recarga.services.ErrorService", RefreshTokenPolicy.class, getClass().getClassLoader());
    // Requested as a members binding of the superclass, so inherited @Inject fields are filled by
    // that class's own adapter.
    supertype = (Binding<AbstractService.RetryPolicy>) linker.requestBinding("members/com.obvatia.android.services.AbstractService$RetryPolicy", RefreshTokenPolicy.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(preferencesService);
    injectMembersBindings.add(authenticationService);
    injectMembersBindings.add(errorService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(RefreshTokenPolicy object) {
    object.preferencesService = preferencesService.get();
    object.authenticationService = authenticationService.get();
    object.errorService = errorService.get();
    // The superclass is injected after this class's own fields.
    supertype.injectMembers(object);
  }
}

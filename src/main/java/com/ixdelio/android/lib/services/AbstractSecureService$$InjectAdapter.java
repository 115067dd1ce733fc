/*
 * Dagger binding for AbstractSecureService that only injects members. In attach it resolves the
 * AuthenticationService binding and the members binding of AbstractService. It reports both as
 * member-injection dependencies. On injection it sets authenticationService and then delegates to
 * the superclass binding, so inherited fields are filled too.
 */
package com.ixdelio.android.lib.services;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger binding that injects the members of {@link AbstractSecureService}.
 */
public final class AbstractSecureService$$InjectAdapter extends Binding<AbstractSecureService>
{
  
  public AbstractSecureService$$InjectAdapter ()
  {
    // A null provide key means this binding can only inject an existing object, never create one;
    // false marks it as not a singleton.
    super(null, "members/com.ixdelio.android.lib.services.AbstractSecureService", false, AbstractSecureService.class);
  }
  
  private Binding<com.ixdelio.android.lib.services.AuthenticationService> authenticationService;
  private Binding<AbstractService> supertype;

  @SuppressWarnings("unchecked")
  @Override
  public void attach (Linker linker)
  {
    authenticationService = (Binding<com.ixdelio.android.lib.services.AuthenticationService>)linker.requestBinding("com.ixdelio.android.lib.services.AuthenticationService", AbstractSecureService.class, getClass().getClassLoader());
    supertype = (Binding<AbstractService>)linker.requestBinding("members/com.ixdelio.android.lib.services.AbstractService", AbstractSecureService.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies (Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    injectMembersBindings.add(authenticationService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers (AbstractSecureService object)
  {
    object.authenticationService = authenticationService.get();
    supertype.injectMembers(object);
  }
}

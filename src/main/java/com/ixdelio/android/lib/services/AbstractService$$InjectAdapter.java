/*
 * Dagger members-injection binding for AbstractService. attach looks up the two named strings,
 * PreferencesService, ApiRouter, RequestHeadersInjector and the members binding of the base class
 * that AbstractService extends. getDependencies reports all six. injectMembers copies each
 * resolved value into the package-private fields, then lets the superclass binding inject the
 * inherited fields. attach must run before the other two methods, since the binding fields stay
 * null until then.
 */
package com.ixdelio.android.lib.services;

import com.obvatia.android.services.RequestHeadersInjector;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger binding that injects the members of {@link AbstractService}.
 */
public final class AbstractService$$InjectAdapter extends Binding<AbstractService>
{
  
  public AbstractService$$InjectAdapter ()
  {
    super(null, "members/com.ixdelio.android.lib.services.AbstractService", false, AbstractService.class);
  }
  
  private Binding<String> clientId;
  private Binding<String> clientSecret;
  private Binding<com.ixdelio.android.lib.services.PreferencesService> preferencesService;
  private Binding<com.ixdelio.android.lib.services.ApiRouter> apiRouter;
  private Binding<RequestHeadersInjector> requestHeadersInjector;
  private Binding<com.obvatia.android.services.AbstractService> supertype;

  @SuppressWarnings("unchecked")
  @Override
  public void attach (Linker linker)
  {
    // Named keys take the form @javax.inject.Named(value=...)/type, so these names must match the
    // @Named values on the fields and on whatever provides the strings.
    clientId = (Binding<String>)linker.requestBinding("@javax.inject.Named(value=clientId)/java.lang.String", AbstractService.class, getClass().getClassLoader());
    clientSecret = (Binding<String>)linker.requestBinding("@javax.inject.Named(value=clientSecret)/java.lang.String", AbstractService.class, getClass().getClassLoader());
    preferencesService = (Binding<com.ixdelio.android.lib.services.PreferencesService>)linker.requestBinding("com.ixdelio.android.lib.services.PreferencesService", AbstractService.class, getClass().getClassLoader());
    apiRouter = (Binding<com.ixdelio.android.lib.services.ApiRouter>)linker.requestBinding("com.ixdelio.android.lib.services.ApiRouter", AbstractService.class, getClass().getClassLoader());
    requestHeadersInjector = (Binding<RequestHeadersInjector>)linker.requestBinding("com.obvatia.android.services.RequestHeadersInjector", AbstractService.class, getClass().getClassLoader());
    // The extra flags request the superclass members binding without requiring that class to have
    // injectable fields.
    supertype = (Binding<com.obvatia.android.services.AbstractService>)linker.requestBinding("members/com.obvatia.android.services.AbstractService", AbstractService.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies (Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    injectMembersBindings.add(clientId);
    injectMembersBindings.add(clientSecret);
    injectMembersBindings.add(preferencesService);
    injectMembersBindings.add(apiRouter);
    injectMembersBindings.add(requestHeadersInjector);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers (AbstractService object)
  {
    object.clientId = clientId.get();
    object.clientSecret = clientSecret.get();
    object.preferencesService = preferencesService.get();
    object.apiRouter = apiRouter.get();
    object.requestHeadersInjector = requestHeadersInjector.get();
    // Superclass injection runs after this class's own fields are set.
    supertype.injectMembers(object);
  }
}

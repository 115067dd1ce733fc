/*
 * Dagger binding that both provides and member-injects ApiRouter. attach resolves six
 * dependencies: five named strings and PreferencesService. get builds an instance with the
 * no-argument constructor and fills it through injectMembers. There is no superclass binding
 * because ApiRouter only implements an interface.
 */
package com.ixdelio.android.lib.services;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger binding that creates the singleton {@link ApiRouter} and injects its members.
 */
public final class ApiRouter$$InjectAdapter extends Binding<ApiRouter>
{
  
  public ApiRouter$$InjectAdapter ()
  {
    // True marks the binding as a singleton, in line with the @Singleton annotation on ApiRouter.
    super("com.ixdelio.android.lib.services.ApiRouter", "members/com.ixdelio.android.lib.services.ApiRouter", true, ApiRouter.class);
  }
  
  private Binding<String> secureApiUrl;
  private Binding<String> defaultCountryCode;
  private Binding<String> apiVersion;
  private Binding<com.ixdelio.android.lib.services.PreferencesService> preferencesService;
  private Binding<String> clientId;
  private Binding<String> clientSecret;

  @SuppressWarnings("unchecked")
  @Override
  public void attach (Linker linker)
  {
    secureApiUrl = (Binding<String>)linker.requestBinding("@javax.inject.Named(value=secureApiUrl)/java.lang.String", ApiRouter.class, getClass().getClassLoader());
    defaultCountryCode = (Binding<String>)linker.requestBinding("@javax.inject.Named(value=defaultCountryCode)/java.lang.String", ApiRouter.class, getClass().getClassLoader());
    apiVersion = (Binding<String>)linker.requestBinding("@javax.inject.Named(value=apiVersion)/java.lang.String", ApiRouter.class, getClass().getClassLoader());
    preferencesService = (Binding<com.ixdelio.android.lib.services.PreferencesService>)linker.requestBinding("com.ixdelio.android.lib.services.PreferencesService", ApiRouter.class, getClass().getClassLoader());
    clientId = (Binding<String>)linker.requestBinding("@javax.inject.Named(value=clientId)/java.lang.String", ApiRouter.class, getClass().getClassLoader());
    clientSecret = (Binding<String>)linker.requestBinding("@javax.inject.Named(value=clientSecret)/java.lang.String", ApiRouter.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies (Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    // All six go into the member-injection set because every dependency arrives through fields;
    // the constructor takes none.
    injectMembersBindings.add(secureApiUrl);
    injectMembersBindings.add(defaultCountryCode);
    injectMembersBindings.add(apiVersion);
    injectMembersBindings.add(preferencesService);
    injectMembersBindings.add(clientId);
    injectMembersBindings.add(clientSecret);
  }

  @Override
  public ApiRouter get()
  {
    // The constructor leaves every field null; they become usable only after injectMembers below.
    ApiRouter result = new ApiRouter();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers (ApiRouter object)
  {
    // Each value is read from its binding at injection time and assigned directly, which relies on
    // the fields being package-private.
    object.secureApiUrl = secureApiUrl.get();
    object.defaultCountryCode = defaultCountryCode.get();
    object.apiVersion = apiVersion.get();
    object.preferencesService = preferencesService.get();
    object.clientId = clientId.get();
    object.clientSecret = clientSecret.get();
  }

}

/*
 * Dagger 1 binding for OfflineFragment. attach resolves one binding for each of the three injected
 * services plus the AbstractRecargaFragment members binding. getDependencies reports these four as
 * members-injection dependencies. injectMembers assigns the services and then lets the superclass
 * binding fill inherited fields. attach must run before get or injectMembers.
 */
package com.vellevo.recarga.activity;

import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.UserService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class OfflineFragment$$InjectAdapter extends Binding<OfflineFragment> {
  private Binding<UserService> userService;
  private Binding<PreferencesService> preferencesService;
  private Binding<ContextService> contextService;
  private Binding<AbstractRecargaFragment> supertype;

  public OfflineFragment$$InjectAdapter() {
    // The provide and members keys name the same fragment; false means a new instance on every
    // get.
    super("com.vellevo.recarga.activity.OfflineFragment", "members/com.vellevo.recarga.activity.OfflineFragment", false, OfflineFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    userService = (Binding<UserService>) linker.requestBinding("com.vellevo.recarga.services.UserService", OfflineFragment.class, getClass().getClassLoader());
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.vellevo.recarga.services.PreferencesService", OfflineFragment.class, getClass().getClassLoader());
    contextService = (Binding<ContextService>) linker.requestBinding("com.vellevo.recarga.services.ContextService", OfflineFragment.class, getClass().getClassLoader());
    // Members-only parent binding, requested without demanding that the parent declare injections.
    supertype = (Binding<AbstractRecargaFragment>) linker.requestBinding("members/com.vellevo.recarga.activity.AbstractRecargaFragment", OfflineFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(userService);
    injectMembersBindings.add(preferencesService);
    injectMembersBindings.add(contextService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public OfflineFragment get() {
    // The fragment is built with its no-argument constructor, then filled by field injection.
    OfflineFragment result = new OfflineFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(OfflineFragment object) {
    // The three services are assigned first and the superclass injection runs last.
    object.userService = userService.get();
    object.preferencesService = preferencesService.get();
    object.contextService = contextService.get();
    supertype.injectMembers(object);
  }

}

/*
 * Supplies SettingsDebugFragment instances to a Dagger 1 object graph and fills in their injected
 * fields. The linker calls attach first to resolve one binding per dependency. getDependencies
 * then reports those bindings. get and injectMembers read values from them afterwards, so attach
 * must run before either one or the binding fields are still null. Fields inherited from
 * AbstractFragment are filled last, by handing the object to that class's members binding.
 */
package com.vellevo.recarga.activity;

import com.obvatia.android.activities.AbstractFragment;
import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.NetworkHealthService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.UserService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SettingsDebugFragment$$InjectAdapter extends Binding<SettingsDebugFragment> {
  private Binding<UserService> userService;
  private Binding<ContextService> contextService;
  private Binding<PreferencesService> preferencesService;
  private Binding<NetworkHealthService> networkHealthService;
  private Binding<AbstractFragment> supertype;

  public SettingsDebugFragment$$InjectAdapter() {
    // The first two arguments are the provider key and the members key for the fragment. false
    // marks the binding as not a singleton, so every get call builds a new fragment.
    super("com.vellevo.recarga.activity.SettingsDebugFragment", "members/com.vellevo.recarga.activity.SettingsDebugFragment", false, SettingsDebugFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    userService = (Binding<UserService>) linker.requestBinding("com.vellevo.recarga.services.UserService", SettingsDebugFragment.class, getClass().getClassLoader());
    contextService = (Binding<ContextService>) linker.requestBinding("com.vellevo.recarga.services.ContextService", SettingsDebugFragment.class, getClass().getClassLoader());
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.vellevo.recarga.services.PreferencesService", SettingsDebugFragment.class, getClass().getClassLoader());
    networkHealthService = (Binding<NetworkHealthService>) linker.requestBinding("com.vellevo.recarga.services.NetworkHealthService", SettingsDebugFragment.class, getClass().getClassLoader());
    // The supertype is requested by its members key, so it injects fields into an object that
    // already exists rather than constructing one.
    supertype = (Binding<AbstractFragment>) linker.requestBinding("members/com.obvatia.android.activities.AbstractFragment", SettingsDebugFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into the members-injection set and none into getBindings, because the
    // fragment is built with its no-argument constructor and needs nothing to construct it.
    injectMembersBindings.add(userService);
    injectMembersBindings.add(contextService);
    injectMembersBindings.add(preferencesService);
    injectMembersBindings.add(networkHealthService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SettingsDebugFragment get() {
    SettingsDebugFragment result = new SettingsDebugFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SettingsDebugFragment object) {
    object.userService = userService.get();
    object.contextService = contextService.get();
    object.preferencesService = preferencesService.get();
    object.networkHealthService = networkHealthService.get();
    // This runs after the four field assignments above, so the parent's injected fields are set
    // after this class's own fields.
    supertype.injectMembers(object);
  }

}

/*
 * Builds SettingsFragment instances for a Dagger 1 graph and injects their five service fields.
 * attach looks up each dependency through the linker by its fully qualified type name.
 * getDependencies reports those bindings so the graph can check them. get and injectMembers then
 * copy one value from each binding into the fragment, so they depend on attach having run first.
 * Fields declared in AbstractRecargaFragment are injected afterwards through the parent's members
 * binding.
 */
package com.vellevo.recarga.activity;

import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.NotificationService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.UserService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import org.jdeferred.android.AndroidDeferredManager;

public final class SettingsFragment$$InjectAdapter extends Binding<SettingsFragment> {
  private Binding<UserService> userService;
  private Binding<ContextService> contextService;
  private Binding<PreferencesService> preferencesService;
  private Binding<NotificationService> notificationService;
  private Binding<AndroidDeferredManager> deferredManager;
  private Binding<AbstractRecargaFragment> supertype;

  public SettingsFragment$$InjectAdapter() {
    // The two keys are the provider key and the members key, and false makes the binding
    // non-singleton, so each get returns a new fragment.
    super("com.vellevo.recarga.activity.SettingsFragment", "members/com.vellevo.recarga.activity.SettingsFragment", false, SettingsFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    userService = (Binding<UserService>) linker.requestBinding("com.vellevo.recarga.services.UserService", SettingsFragment.class, getClass().getClassLoader());
    contextService = (Binding<ContextService>) linker.requestBinding("com.vellevo.recarga.services.ContextService", SettingsFragment.class, getClass().getClassLoader());
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.vellevo.recarga.services.PreferencesService", SettingsFragment.class, getClass().getClassLoader());
    notificationService = (Binding<NotificationService>) linker.requestBinding("com.vellevo.recarga.services.NotificationService", SettingsFragment.class, getClass().getClassLoader());
    deferredManager = (Binding<AndroidDeferredManager>) linker.requestBinding("org.jdeferred.android.AndroidDeferredManager", SettingsFragment.class, getClass().getClassLoader());
    // The parent is looked up by its members key, so it only fills fields on an existing object
    // and never constructs one.
    supertype = (Binding<AbstractRecargaFragment>) linker.requestBinding("members/com.vellevo.recarga.activity.AbstractRecargaFragment", SettingsFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six bindings are members-injection dependencies, and getBindings stays empty because
    // construction uses the no-argument constructor.
    injectMembersBindings.add(userService);
    injectMembersBindings.add(contextService);
    injectMembersBindings.add(preferencesService);
    injectMembersBindings.add(notificationService);
    injectMembersBindings.add(deferredManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SettingsFragment get() {
    // Construction and injection are separate steps, so a fragment created elsewhere can be
    // injected through injectMembers alone.
    SettingsFragment result = new SettingsFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SettingsFragment object) {
    object.userService = userService.get();
    object.contextService = contextService.get();
    object.preferencesService = preferencesService.get();
    object.notificationService = notificationService.get();
    object.deferredManager = deferredManager.get();
    // The parent's fields are injected after this class's five fields.
    supertype.injectMembers(object);
  }

}

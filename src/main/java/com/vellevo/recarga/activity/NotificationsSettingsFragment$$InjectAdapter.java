/*
 * Dagger 1 binding that creates and fills a NotificationsSettingsFragment. attach looks up one
 * binding for each injected field, plus a members binding for AbstractRecargaFragment.
 * getDependencies reports all of them to the graph. get and injectMembers copy each resolved
 * instance into the fragment and then let the parent binding fill the inherited fields. attach
 * must run first, because every binding field stays null until it does.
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

public final class NotificationsSettingsFragment$$InjectAdapter extends Binding<NotificationsSettingsFragment> {
  private Binding<UserService> userService;
  private Binding<ContextService> contextService;
  private Binding<PreferencesService> preferencesService;
  private Binding<NotificationService> notificationService;
  private Binding<AndroidDeferredManager> deferredManager;
  private Binding<AbstractRecargaFragment> supertype;

  public NotificationsSettingsFragment$$InjectAdapter() {
    // The first key is used to provide instances and the second to inject members; false marks the
    // binding as not a singleton.
    super("com.vellevo.recarga.activity.NotificationsSettingsFragment", "members/com.vellevo.recarga.activity.NotificationsSettingsFragment", false, NotificationsSettingsFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    userService = (Binding<UserService>) linker.requestBinding("com.vellevo.recarga.services.UserService", NotificationsSettingsFragment.class, getClass().getClassLoader());
    contextService = (Binding<ContextService>) linker.requestBinding("com.vellevo.recarga.services.ContextService", NotificationsSettingsFragment.class, getClass().getClassLoader());
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.vellevo.recarga.services.PreferencesService", NotificationsSettingsFragment.class, getClass().getClassLoader());
    notificationService = (Binding<NotificationService>) linker.requestBinding("com.vellevo.recarga.services.NotificationService", NotificationsSettingsFragment.class, getClass().getClassLoader());
    deferredManager = (Binding<AndroidDeferredManager>) linker.requestBinding("org.jdeferred.android.AndroidDeferredManager", NotificationsSettingsFragment.class, getClass().getClassLoader());
    // The two extra flags ask for the parent's members-only binding without requiring it to
    // declare injections of its own, so inherited @Inject fields are filled by the superclass
    // binding.
    supertype = (Binding<AbstractRecargaFragment>) linker.requestBinding("members/com.vellevo.recarga.activity.AbstractRecargaFragment", NotificationsSettingsFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(userService);
    injectMembersBindings.add(contextService);
    injectMembersBindings.add(preferencesService);
    injectMembersBindings.add(notificationService);
    injectMembersBindings.add(deferredManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public NotificationsSettingsFragment get() {
    // A plain no-argument construction followed by field injection, so get returns the same fully
    // populated fragment that injectMembers would produce on an existing instance.
    NotificationsSettingsFragment result = new NotificationsSettingsFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(NotificationsSettingsFragment object) {
    // Each field is set from its resolved binding in declaration order, and the superclass binding
    // runs last to fill the inherited fields.
    object.userService = userService.get();
    object.contextService = contextService.get();
    object.preferencesService = preferencesService.get();
    object.notificationService = notificationService.get();
    object.deferredManager = deferredManager.get();
    supertype.injectMembers(object);
  }

}

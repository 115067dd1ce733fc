/*
 * Lets Dagger build and field-inject RecoverAccountFragment. attach resolves bindings for
 * UserService, UiLifecycleHelper, ErrorService and RecargaEventsService. get creates the fragment
 * with its no-argument constructor and passes it to injectMembers, which sets all four fields from
 * those bindings. attach must run first, or the binding fields are still null. No supertype
 * binding is requested, so only these four fields are filled.
 */
package com.vellevo.recarga.activity;

import com.vellevo.recarga.UiLifecycleHelper;
import com.vellevo.recarga.services.ErrorService;
import com.vellevo.recarga.services.UserService;
import com.vellevo.recarga.services.events.RecargaEventsService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding Binding&lt;T&gt;} implementation which injects a type's fields.
 */
public final class RecoverAccountFragment$$InjectAdapter extends Binding<RecoverAccountFragment> {
  private Binding<UserService> userService;
  private Binding<UiLifecycleHelper> uiLifecycleHelper;
  private Binding<ErrorService> errorService;
  private Binding<RecargaEventsService> eventsService;

  public RecoverAccountFragment$$InjectAdapter() {
    // The provide key and the members key name the same class; false means each get call builds a
    // new fragment.
    super("com.vellevo.recarga.activity.RecoverAccountFragment", "members/com.vellevo.recarga.activity.RecoverAccountFragment", false, RecoverAccountFragment.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public final void attach(Linker linker) {
    userService = (Binding<UserService>) linker.requestBinding("com.vellevo.recarga.services.UserService", RecoverAccountFragment.class, getClass().getClassLoader());
    uiLifecycleHelper = (Binding<UiLifecycleHelper>) linker.requestBinding("com.vellevo.recarga.UiLifecycleHelper", RecoverAccountFragment.class, getClass().getClassLoader());
    errorService = (Binding<ErrorService>) linker.requestBinding("com.vellevo.recarga.services.ErrorService", RecoverAccountFragment.class, getClass().getClassLoader());
    eventsService = (Binding<RecargaEventsService>) linker.requestBinding("com.vellevo.recarga.services.events.RecargaEventsService", RecoverAccountFragment.class, getClass().getClassLoader());
  }

  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(userService);
    injectMembersBindings.add(uiLifecycleHelper);
    injectMembersBindings.add(errorService);
    injectMembersBindings.add(eventsService);
  }

  @Override
  public final RecoverAccountFragment get() {
    RecoverAccountFragment result = new RecoverAccountFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public final void injectMembers(RecoverAccountFragment object) {
    // Each get call asks the matching binding for an instance; whether that is shared depends on
    // how those types are bound.
    object.userService = userService.get();
    object.uiLifecycleHelper = uiLifecycleHelper.get();
    object.errorService = errorService.get();
    object.eventsService = eventsService.get();
  }

}

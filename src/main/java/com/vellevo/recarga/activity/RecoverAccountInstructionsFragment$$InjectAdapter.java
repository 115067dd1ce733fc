/*
 * Lets Dagger build and field-inject RecoverAccountInstructionsFragment. attach resolves bindings
 * for UserService, ErrorService and RecargaEventsService. get builds a new fragment and passes it
 * to injectMembers, which copies an instance from each binding into the matching field. attach has
 * to run before get or injectMembers. No supertype binding is requested, so only these three
 * fields are set.
 */
package com.vellevo.recarga.activity;

import com.vellevo.recarga.services.ErrorService;
import com.vellevo.recarga.services.UserService;
import com.vellevo.recarga.services.events.RecargaEventsService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding Binding&lt;T&gt;} implementation which injects a type's fields.
 */
public final class RecoverAccountInstructionsFragment$$InjectAdapter extends Binding<RecoverAccountInstructionsFragment> {
  private Binding<UserService> userService;
  private Binding<ErrorService> errorService;
  private Binding<RecargaEventsService> eventsService;

  public RecoverAccountInstructionsFragment$$InjectAdapter() {
    // The two keys provide the class and inject its members; false makes the binding
    // non-singleton.
    super("com.vellevo.recarga.activity.RecoverAccountInstructionsFragment", "members/com.vellevo.recarga.activity.RecoverAccountInstructionsFragment", false, RecoverAccountInstructionsFragment.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public final void attach(Linker linker) {
    userService = (Binding<UserService>) linker.requestBinding("com.vellevo.recarga.services.UserService", RecoverAccountInstructionsFragment.class, getClass().getClassLoader());
    errorService = (Binding<ErrorService>) linker.requestBinding("com.vellevo.recarga.services.ErrorService", RecoverAccountInstructionsFragment.class, getClass().getClassLoader());
    eventsService = (Binding<RecargaEventsService>) linker.requestBinding("com.vellevo.recarga.services.events.RecargaEventsService", RecoverAccountInstructionsFragment.class, getClass().getClassLoader());
  }

  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(userService);
    injectMembersBindings.add(errorService);
    injectMembersBindings.add(eventsService);
  }

  @Override
  public final RecoverAccountInstructionsFragment get() {
    RecoverAccountInstructionsFragment result = new RecoverAccountInstructionsFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public final void injectMembers(RecoverAccountInstructionsFragment object) {
    object.userService = userService.get();
    object.errorService = errorService.get();
    object.eventsService = eventsService.get();
  }

}

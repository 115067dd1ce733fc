/*
 * Supplies WalkthroughActivity's dependencies through Dagger. attach looks up the context service,
 * the events service and the members binding of AbstractActivity, and getDependencies lists all
 * three as members bindings so they are linked before use. get creates a new activity with its
 * no-argument constructor and hands it to injectMembers. injectMembers sets contextService and
 * eventsService first, then lets the AbstractActivity binding fill the fields declared in the
 * parent.
 */
package com.vellevo.recarga.activity;

import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.events.RecargaEventsService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class WalkthroughActivity$$InjectAdapter extends Binding<WalkthroughActivity> {
  private Binding<ContextService> contextService;
  private Binding<RecargaEventsService> eventsService;
  private Binding<AbstractActivity> supertype;

  public WalkthroughActivity$$InjectAdapter() {
    // The members key carries the members/ prefix, the same form the supertype request below uses
    // for AbstractActivity. The false flag keeps the binding from being a singleton, so each get
    // builds a new activity.
    super("com.vellevo.recarga.activity.WalkthroughActivity", "members/com.vellevo.recarga.activity.WalkthroughActivity", false, com.vellevo.recarga.activity.WalkthroughActivity.class);
  }

  @Override @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    contextService = (Binding<ContextService>) linker.requestBinding("com.vellevo.recarga.services.ContextService", com.vellevo.recarga.activity.WalkthroughActivity.class, getClass().getClassLoader());
    eventsService = (Binding<RecargaEventsService>) linker.requestBinding("com.vellevo.recarga.services.events.RecargaEventsService", com.vellevo.recarga.activity.WalkthroughActivity.class, getClass().getClassLoader());
    supertype = (Binding<AbstractActivity>) linker.requestBinding("members/com.vellevo.recarga.activity.AbstractActivity", com.vellevo.recarga.activity.WalkthroughActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(contextService);
    injectMembersBindings.add(eventsService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public WalkthroughActivity get() {
    com.vellevo.recarga.activity.WalkthroughActivity result = new com.vellevo.recarga.activity.WalkthroughActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(com.vellevo.recarga.activity.WalkthroughActivity object) {
    object.contextService = contextService.get();
    object.eventsService = eventsService.get();
    supertype.injectMembers(object);
  }

}

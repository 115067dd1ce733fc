/*
 * Provides CreditCardActivity instances for the Dagger object graph and fills in their injected
 * fields. attach asks the Linker for the ContextService and TrackingService bindings and for the
 * members binding of AbstractFragmentActivity. getDependencies reports all three as
 * member-injection dependencies. attach must run before get or injectMembers, because the three
 * binding fields are null until then.
 */
package com.vellevo.recarga.activity;

import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.TrackingService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CreditCardActivity$$InjectAdapter extends Binding<CreditCardActivity> {
  private Binding<ContextService> contextService;
  private Binding<TrackingService> trackingService;
  private Binding<AbstractFragmentActivity> supertype;

  public CreditCardActivity$$InjectAdapter() {
    // The first key names the provided type and the second, prefixed "members/", names its member
    // injection; false marks the binding as not a singleton, so each get call builds a new
    // activity.
    super("com.vellevo.recarga.activity.CreditCardActivity", "members/com.vellevo.recarga.activity.CreditCardActivity", false, CreditCardActivity.class);
  }

  @SuppressWarnings("unchecked")
  @Override public final void attach(Linker linker) {
    contextService = (Binding<ContextService>) linker.requestBinding("com.vellevo.recarga.services.ContextService", CreditCardActivity.class, getClass().getClassLoader());
    trackingService = (Binding<TrackingService>) linker.requestBinding("com.vellevo.recarga.services.TrackingService", CreditCardActivity.class, getClass().getClassLoader());
    // The superclass is requested by its "members/" key, so only its field injection is used,
    // never its construction.
    supertype = (Binding<AbstractFragmentActivity>) linker.requestBinding("members/com.vellevo.recarga.activity.AbstractFragmentActivity", CreditCardActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(contextService);
    injectMembersBindings.add(trackingService);
    injectMembersBindings.add(supertype);
  }

  @Override public final CreditCardActivity get() {
    CreditCardActivity result = new CreditCardActivity();
    // A new instance gets the same field injection as one created elsewhere and handed to
    // injectMembers.
    injectMembers(result);
    return result;
  }

  @Override public final void injectMembers(CreditCardActivity object) {
    object.contextService = contextService.get();
    object.trackingService = trackingService.get();
    // The superclass binding runs last and fills the fields declared in AbstractFragmentActivity.
    supertype.injectMembers(object);
  }

}

/*
 * Dagger binding that builds a PricesFragment, fills its two injected fields, then passes the same
 * object to the binding for AbstractPhoneFragment's members so the inherited fields are set too.
 * attach must run before get or injectMembers, since it resolves the three bindings those methods
 * read.
 */
package com.vellevo.recarga.activity;

import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.events.RecargaEventsService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PricesFragment$$InjectAdapter extends Binding<PricesFragment> {
  private Binding<PreferencesService> preferencesService;
  private Binding<RecargaEventsService> eventsService;
  private Binding<AbstractPhoneFragment> supertype;

  public PricesFragment$$InjectAdapter() {
    // The second key is the one looked up for field injection only; false marks the fragment as
    // not a singleton, so each get builds a new instance.
    super("com.vellevo.recarga.activity.PricesFragment", "members/com.vellevo.recarga.activity.PricesFragment", false, PricesFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.vellevo.recarga.services.PreferencesService", PricesFragment.class, getClass().getClassLoader());
    eventsService = (Binding<RecargaEventsService>) linker.requestBinding("com.vellevo.recarga.services.events.RecargaEventsService", PricesFragment.class, getClass().getClassLoader());
    supertype = (Binding<AbstractPhoneFragment>) linker.requestBinding("members/com.vellevo.recarga.activity.AbstractPhoneFragment", PricesFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(preferencesService);
    injectMembersBindings.add(eventsService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public PricesFragment get() {
    PricesFragment result = new PricesFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PricesFragment object) {
    object.preferencesService = preferencesService.get();
    object.eventsService = eventsService.get();
    // Runs after this class's two fields are set and fills the fields that AbstractPhoneFragment
    // declares.
    supertype.injectMembers(object);
  }
}

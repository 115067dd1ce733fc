/*
 * Dagger binding for PhoneRetryFragment. attach resolves two bindings through the linker, and
 * getDependencies reports both as members-injection dependencies. get builds a fragment with the
 * no-arg constructor and fills it through injectMembers. attach must run before get or
 * injectMembers, because both read the bindings it stores.
 */
package com.vellevo.recarga.activity;

import com.vellevo.recarga.services.events.RecargaEventsService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<PhoneRetryFragment>} implementation which injects the
 * {@code @Inject}-annotated fields of {@link PhoneRetryFragment} and of its supertype.
 */
public final class PhoneRetryFragment$$InjectAdapter extends Binding<PhoneRetryFragment> {
  private Binding<RecargaEventsService> eventsService;
  private Binding<AbstractPhoneFragment> supertype;

  public PhoneRetryFragment$$InjectAdapter() {
    super("com.vellevo.recarga.activity.PhoneRetryFragment", "members/com.vellevo.recarga.activity.PhoneRetryFragment", false, PhoneRetryFragment.class);
  }

  /**
   * Used internally to link bindings/provides together.
   */
  @Override
  public void attach(Linker linker) {
    eventsService = (Binding<RecargaEventsService>) linker.requestBinding("com.vellevo.recarga.services.events.RecargaEventsService", PhoneRetryFragment.class, getClass().getClassLoader());
    // Requests the supertype's members binding rather than a provider, so AbstractPhoneFragment's
    // own injected fields are filled by that binding.
    supertype = (Binding<AbstractPhoneFragment>) linker.requestBinding("members/com.vellevo.recarga.activity.AbstractPhoneFragment", PhoneRetryFragment.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to gather the dependencies of bindings/provides.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(eventsService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public PhoneRetryFragment get() {
    PhoneRetryFragment result = new PhoneRetryFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PhoneRetryFragment object) {
    // Fills this class's field first, then delegates to the supertype binding for the inherited
    // fields.
    object.eventsService = eventsService.get();
    supertype.injectMembers(object);
  }

}

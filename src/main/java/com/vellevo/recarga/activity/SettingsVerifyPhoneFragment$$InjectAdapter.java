/*
 * Dagger binding for SettingsVerifyPhoneFragment. attach resolves the bindings for the injected
 * eventsService and for the parent VerifyPhoneFragment's members. get builds a fragment with the
 * no-argument constructor, and injectMembers sets this class's field and then delegates to the
 * parent binding so inherited fields are filled as well. attach must run before get or
 * injectMembers, because both read the bindings it sets.
 */
package com.vellevo.recarga.activity;

import com.vellevo.recarga.services.events.RecargaEventsService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SettingsVerifyPhoneFragment$$InjectAdapter extends Binding<SettingsVerifyPhoneFragment> {
  private Binding<RecargaEventsService> eventsService;
  private Binding<VerifyPhoneFragment> supertype;

  public SettingsVerifyPhoneFragment$$InjectAdapter() {
    // The arguments are the provide key, the members-injection key, false for not being a
    // singleton (so each get() builds a new instance) and the class that requires it.
    super("com.vellevo.recarga.activity.SettingsVerifyPhoneFragment", "members/com.vellevo.recarga.activity.SettingsVerifyPhoneFragment", false, SettingsVerifyPhoneFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    eventsService = (Binding<RecargaEventsService>) linker.requestBinding("com.vellevo.recarga.services.events.RecargaEventsService", SettingsVerifyPhoneFragment.class, getClass().getClassLoader());
    // Requested with the members/ key, so it injects the parent's fields into an existing object
    // rather than creating one.
    supertype = (Binding<VerifyPhoneFragment>) linker.requestBinding("members/com.vellevo.recarga.activity.VerifyPhoneFragment", SettingsVerifyPhoneFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only members bindings are reported. The getBindings set stays empty because construction
    // needs no injected arguments.
    injectMembersBindings.add(eventsService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SettingsVerifyPhoneFragment get() {
    SettingsVerifyPhoneFragment result = new SettingsVerifyPhoneFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SettingsVerifyPhoneFragment object) {
    object.eventsService = eventsService.get();
    // This class's own field is set first, then the parent's injected fields.
    supertype.injectMembers(object);
  }

}

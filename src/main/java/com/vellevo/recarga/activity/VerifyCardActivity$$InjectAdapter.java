/*
 * Creates VerifyCardActivity objects and injects their fields for Dagger. attach requests the
 * ContextService binding and AbstractActivity's members binding, and getDependencies lists both.
 * injectMembers sets contextService and then delegates to the superclass binding. Both get and
 * injectMembers depend on attach having been called first.
 */
package com.vellevo.recarga.activity;

import com.vellevo.recarga.services.ContextService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class VerifyCardActivity$$InjectAdapter extends Binding<VerifyCardActivity> {
  private Binding<ContextService> contextService;
  private Binding<AbstractActivity> supertype;

  public VerifyCardActivity$$InjectAdapter() {
    // The false argument means no singleton, so every get call constructs a fresh activity.
    super("com.vellevo.recarga.activity.VerifyCardActivity", "members/com.vellevo.recarga.activity.VerifyCardActivity", false, VerifyCardActivity.class);
  }

  @Override
  public final void attach(Linker linker) {
    contextService = (Binding<ContextService>) linker.requestBinding("com.vellevo.recarga.services.ContextService", VerifyCardActivity.class, getClass().getClassLoader());
    // Requested under the members/ key, this binding fills the fields AbstractActivity declares
    // rather than providing an AbstractActivity.
    supertype = (Binding<AbstractActivity>) linker.requestBinding("members/com.vellevo.recarga.activity.AbstractActivity", VerifyCardActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(contextService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public final VerifyCardActivity get() {
    VerifyCardActivity result = new VerifyCardActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public final void injectMembers(VerifyCardActivity object) {
    object.contextService = contextService.get();
    supertype.injectMembers(object);
  }
}

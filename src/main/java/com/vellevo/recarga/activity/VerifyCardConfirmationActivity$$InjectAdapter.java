/*
 * Provides VerifyCardConfirmationActivity for Dagger and injects its fields. attach obtains the
 * ContextService binding and AbstractActivity's members binding, and getDependencies declares both
 * for member injection. get creates a new activity and runs injectMembers, which assigns
 * contextService and then lets the superclass binding inject the inherited fields. Neither get nor
 * injectMembers can work until attach has stored the bindings.
 */
package com.vellevo.recarga.activity;

import com.vellevo.recarga.services.ContextService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class VerifyCardConfirmationActivity$$InjectAdapter extends Binding<VerifyCardConfirmationActivity> {
  private Binding<ContextService> contextService;
  private Binding<AbstractActivity> supertype;

  public VerifyCardConfirmationActivity$$InjectAdapter() {
    // The binding is not a singleton, so each get call yields a new instance.
    super("com.vellevo.recarga.activity.VerifyCardConfirmationActivity", "members/com.vellevo.recarga.activity.VerifyCardConfirmationActivity", false, VerifyCardConfirmationActivity.class);
  }

  @Override
  public final void attach(Linker linker) {
    contextService = (Binding<ContextService>) linker.requestBinding("com.vellevo.recarga.services.ContextService", VerifyCardConfirmationActivity.class, getClass().getClassLoader());
    // The members/ key requests the superclass's field injection, which injectMembers invokes
    // after setting contextService.
    supertype = (Binding<AbstractActivity>) linker.requestBinding("members/com.vellevo.recarga.activity.AbstractActivity", VerifyCardConfirmationActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(contextService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public final VerifyCardConfirmationActivity get() {
    VerifyCardConfirmationActivity result = new VerifyCardConfirmationActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public final void injectMembers(VerifyCardConfirmationActivity object) {
    object.contextService = contextService.get();
    supertype.injectMembers(object);
  }
}

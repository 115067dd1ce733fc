/*
 * Builds ProgrammedTopUpActivity instances and fills their injected fields through Dagger. attach
 * looks up the ContextService binding and the members binding of AbstractActivity, getDependencies
 * reports both, and get creates an activity and passes it to injectMembers. attach must run first,
 * since both bindings stay null until then.
 */
package com.vellevo.recarga.activity;

import com.vellevo.recarga.services.ContextService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ProgrammedTopUpActivity$$InjectAdapter extends Binding<ProgrammedTopUpActivity> {
  private Binding<ContextService> contextService;
  private Binding<AbstractActivity> supertype;

  public ProgrammedTopUpActivity$$InjectAdapter() {
    // The first key provides instances and the members key injects fields; false marks the binding
    // as not a singleton.
    super("com.vellevo.recarga.activity.ProgrammedTopUpActivity", "members/com.vellevo.recarga.activity.ProgrammedTopUpActivity", false, ProgrammedTopUpActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    contextService = (Binding<ContextService>) linker.requestBinding("com.vellevo.recarga.services.ContextService", ProgrammedTopUpActivity.class, getClass().getClassLoader());
    // The members key injects AbstractActivity's own fields instead of providing an instance.
    supertype = (Binding<AbstractActivity>) linker.requestBinding("members/com.vellevo.recarga.activity.AbstractActivity", ProgrammedTopUpActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(contextService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ProgrammedTopUpActivity get() {
    ProgrammedTopUpActivity result = new ProgrammedTopUpActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ProgrammedTopUpActivity object) {
    object.contextService = contextService.get();
    supertype.injectMembers(object);
  }
}

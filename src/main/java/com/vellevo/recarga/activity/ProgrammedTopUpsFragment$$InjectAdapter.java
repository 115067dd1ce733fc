/*
 * Wires Dagger 1 bindings into a ProgrammedTopUpsFragment. attach asks the Linker for the three
 * service bindings and for the members binding of AbstractRecargaFragment, and getDependencies
 * reports them all as member-injection dependencies. injectMembers copies each service instance
 * into the fragment's package-visible fields, then delegates to the supertype binding so inherited
 * fields are filled too. attach must run before get or injectMembers, since until then every
 * binding field is null.
 */
package com.vellevo.recarga.activity;

import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.UserService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injection adapter for {@link com.vellevo.recarga.activity.ProgrammedTopUpsFragment}. This
 * injects the members marked with {@link javax.inject.Inject}, including those inherited from
 * supertypes.
 */
public final class ProgrammedTopUpsFragment$$InjectAdapter extends Binding<ProgrammedTopUpsFragment> {
  private Binding<UserService> userService;
  private Binding<ContextService> contextService;
  private Binding<PreferencesService> preferencesService;
  private Binding<AbstractRecargaFragment> supertype;

  public ProgrammedTopUpsFragment$$InjectAdapter() {
    // The first key is used for provisioning and the second, prefixed with members/, for member
    // injection. false marks the binding as not a singleton, so every get builds a fresh fragment.
    super("com.vellevo.recarga.activity.ProgrammedTopUpsFragment", "members/com.vellevo.recarga.activity.ProgrammedTopUpsFragment", false, ProgrammedTopUpsFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    userService = (Binding<UserService>)linker.requestBinding("com.vellevo.recarga.services.UserService", ProgrammedTopUpsFragment.class, getClass().getClassLoader());
    contextService = (Binding<ContextService>)linker.requestBinding("com.vellevo.recarga.services.ContextService", ProgrammedTopUpsFragment.class, getClass().getClassLoader());
    preferencesService = (Binding<PreferencesService>)linker.requestBinding("com.vellevo.recarga.services.PreferencesService", ProgrammedTopUpsFragment.class, getClass().getClassLoader());
    // Requested with mustHaveInjections false and library true, so linking does not fail if
    // AbstractRecargaFragment declares no injectable members of its own.
    supertype = (Binding<AbstractRecargaFragment>)linker.requestBinding("members/com.vellevo.recarga.activity.AbstractRecargaFragment", ProgrammedTopUpsFragment.class, getClass().getClassLoader(), /* mustHaveInjections */ false, /* library */ true);
  }

  /**
   * Used internally to retrieve bindings/providers for this type's dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four go into the members set and none into the provision set, because the fragment is
    // built with its no-argument constructor and needs nothing injected at construction.
    injectMembersBindings.add(userService);
    injectMembersBindings.add(contextService);
    injectMembersBindings.add(preferencesService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ProgrammedTopUpsFragment get() {
    // Construction uses the plain constructor, and every dependency arrives afterwards through
    // injectMembers.
    ProgrammedTopUpsFragment result = new ProgrammedTopUpsFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ProgrammedTopUpsFragment object) {
    object.userService = userService.get();
    object.contextService = contextService.get();
    object.preferencesService = preferencesService.get();
    // Subclass fields are set first, then the supertype binding fills the fields declared in
    // AbstractRecargaFragment.
    supertype.injectMembers(object);
  }

}

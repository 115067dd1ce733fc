/*
 * Dagger binding for AlternativePaymentsFragment. attach must run first, because it resolves the
 * ContextService binding and the parent class's members binding by key. get creates a new,
 * non-cached instance and passes it to injectMembers. injectMembers sets contextService and then
 * delegates to AbstractRecargaFragment's members binding for the inherited fields.
 */
package com.vellevo.recarga.activity;

import com.vellevo.recarga.services.ContextService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class AlternativePaymentsFragment$$InjectAdapter extends Binding<AlternativePaymentsFragment> {
  private Binding<ContextService> contextService;
  private Binding<AbstractRecargaFragment> supertype;

  public AlternativePaymentsFragment$$InjectAdapter() {
    super("com.vellevo.recarga.activity.AlternativePaymentsFragment", "members/com.vellevo.recarga.activity.AlternativePaymentsFragment", false, AlternativePaymentsFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public final void attach(Linker linker) {
    contextService = (Binding<ContextService>) linker.requestBinding("com.vellevo.recarga.services.ContextService", AlternativePaymentsFragment.class, getClass().getClassLoader());
    // This is the members binding for the parent fragment. The false flag means the parent is not
    // required to declare injections itself.
    supertype = (Binding<AbstractRecargaFragment>) linker.requestBinding("members/com.vellevo.recarga.activity.AbstractRecargaFragment", AlternativePaymentsFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public final void getDependencies(Set<Binding<?>> injectMembersBindings, Set<Binding<?>> injectBindings) {
    // Both bindings go into injectBindings, and the members set stays empty.
    injectBindings.add(contextService);
    injectBindings.add(supertype);
  }

  @Override
  public final AlternativePaymentsFragment get() {
    AlternativePaymentsFragment result = new AlternativePaymentsFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public final void injectMembers(AlternativePaymentsFragment object) {
    object.contextService = contextService.get();
    // The inherited fields are injected after this class's own field.
    supertype.injectMembers(object);
  }

}

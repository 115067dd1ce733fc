package com.vellevo.recarga;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * ANY CHANGE TO THIS FILE WILL BE OVERWRITTEN BY THE APT PROCESSOR!
 */
public final class UiLifecycleHelper$$InjectAdapter extends Binding<UiLifecycleHelper> {
  private Binding<com.obvatia.android.activities.UiLifecycleHelper> supertype;

  public UiLifecycleHelper$$InjectAdapter() {
    // true marks the binding as a singleton, matching @Singleton on the class.
    super("com.vellevo.recarga.UiLifecycleHelper", "members/com.vellevo.recarga.UiLifecycleHelper", true, UiLifecycleHelper.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // The trailing false and true tell Dagger that the superclass need not have injectable members
    // and is library code.
    supertype = (Binding<com.obvatia.android.activities.UiLifecycleHelper>) linker.requestBinding("members/com.obvatia.android.activities.UiLifecycleHelper", UiLifecycleHelper.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  @Override
  public UiLifecycleHelper get() {
    UiLifecycleHelper result = new UiLifecycleHelper();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(UiLifecycleHelper object) {
    // Delegates all field injection to the superclass binding.
    supertype.injectMembers(object);
  }
}

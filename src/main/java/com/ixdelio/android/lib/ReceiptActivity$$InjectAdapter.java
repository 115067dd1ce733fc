/*
 * Supplies ReceiptActivity instances and fills their injected fields for a Dagger 1 object graph.
 * attach resolves two bindings, getDependencies reports both as members-injection dependencies,
 * and injectMembers sets preferencesService before handing the object to the AbstractActivity
 * members binding. attach must run before get or injectMembers, since both binding fields stay
 * null until then.
 */
package com.ixdelio.android.lib;

import com.ixdelio.android.lib.services.PreferencesService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ReceiptActivity$$InjectAdapter extends Binding<ReceiptActivity> {
  private Binding<PreferencesService> preferencesService;
  private Binding<AbstractActivity> supertype;

  public ReceiptActivity$$InjectAdapter() {
    // Registers under the class name for provision and under the members/ key for field injection;
    // the false flag marks the binding as non-singleton, so each get builds a new activity.
    super("com.ixdelio.android.lib.ReceiptActivity", "members/com.ixdelio.android.lib.ReceiptActivity", false, ReceiptActivity.class);
  }
  @Override
  public final void attach(Linker linker) {
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.ixdelio.android.lib.services.PreferencesService", ReceiptActivity.class, getClass().getClassLoader());
    supertype = (Binding<AbstractActivity>) linker.requestBinding("members/com.ixdelio.android.lib.AbstractActivity", ReceiptActivity.class, getClass().getClassLoader(), false, true);
  }
  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(preferencesService);
    injectMembersBindings.add(supertype);
  }
  @Override
  public final ReceiptActivity get() {
    ReceiptActivity result = new ReceiptActivity();
    injectMembers(result);
    return result;
  }
  @Override
  public final void injectMembers(ReceiptActivity object) {
    object.preferencesService = preferencesService.get();
    supertype.injectMembers(object);
  }
}

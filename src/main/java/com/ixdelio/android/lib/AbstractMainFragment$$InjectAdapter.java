/*
 * Members-only binding for AbstractMainFragment. attach resolves the router service and the
 * members binding of the other fragment base class. injectMembers fills the router field, then
 * lets that parent binding fill the inherited fields.
 */
package com.ixdelio.android.lib;

import com.ixdelio.android.lib.services.RouterService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class AbstractMainFragment$$InjectAdapter extends Binding<AbstractMainFragment> {
  private Binding<RouterService> routerService;
  private Binding<com.obvatia.android.activities.AbstractMainFragment> supertype;

  public AbstractMainFragment$$InjectAdapter() {
    // With no provide key, the binding never constructs a fragment; it only fills one that already
    // exists.
    super(null, "members/com.ixdelio.android.lib.AbstractMainFragment", false, AbstractMainFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    routerService = (Binding<RouterService>)linker.requestBinding("com.ixdelio.android.lib.services.RouterService", AbstractMainFragment.class, getClass().getClassLoader());
    supertype = (Binding<com.obvatia.android.activities.AbstractMainFragment>)linker.requestBinding("members/com.obvatia.android.activities.AbstractMainFragment", AbstractMainFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectableAnnotations, Set<Binding<?>> injectMembers) {
    injectMembers.add(routerService);
    injectMembers.add(supertype);
  }

  @Override
  public void injectMembers(AbstractMainFragment object) {
    object.routerService = routerService.get();
    // The parent binding runs last, after the router field is set, and covers the fields declared
    // in the other AbstractMainFragment class.
    supertype.injectMembers(object);
  }
}

/*
 * Members-only Dagger binding for AbstractFragmentActivity. It fills the class's own routerService
 * field, then hands the object to the AbstractBaseActivity members binding for the inherited
 * fields.
 */
package com.ixdelio.android.lib;

import com.ixdelio.android.lib.services.RouterService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class AbstractFragmentActivity$$InjectAdapter extends Binding<AbstractFragmentActivity> {
  private Binding<RouterService> routerService;
  private Binding<AbstractBaseActivity> supertype;

  public AbstractFragmentActivity$$InjectAdapter() {
    // The null provide key means this binding only injects existing objects and never constructs
    // one, which fits an abstract class.
    super(null, "members/com.ixdelio.android.lib.AbstractFragmentActivity", false, AbstractFragmentActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    routerService = (Binding<RouterService>)linker.requestBinding("com.ixdelio.android.lib.services.RouterService", AbstractFragmentActivity.class, getClass().getClassLoader());
    supertype = (Binding<AbstractBaseActivity>)linker.requestBinding("members/com.ixdelio.android.lib.AbstractBaseActivity", AbstractFragmentActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectableAnnotations, Set<Binding<?>> injectMembers) {
    injectMembers.add(routerService);
    injectMembers.add(supertype);
  }

  @Override
  public void injectMembers(AbstractFragmentActivity object) {
    // This sets the routerService declared in AbstractFragmentActivity. The base class declares
    // its own field of the same name, which the supertype call fills, so both fields end up set.
    object.routerService = routerService.get();
    supertype.injectMembers(object);
  }
}

/*
 * Binding that can construct ChooseCityActivity and fill its data service field. It then chains to
 * the AbstractActivity members binding for everything inherited.
 */
package com.ixdelio.android.lib;

import com.ixdelio.android.lib.services.DataService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ChooseCityActivity$$InjectAdapter extends Binding<ChooseCityActivity> {
  private Binding<DataService> dataService;
  private Binding<AbstractActivity> supertype;

  public ChooseCityActivity$$InjectAdapter() {
    super("com.ixdelio.android.lib.ChooseCityActivity", "members/com.ixdelio.android.lib.ChooseCityActivity", false, ChooseCityActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    dataService = (Binding<DataService>)linker.requestBinding("com.ixdelio.android.lib.services.DataService", ChooseCityActivity.class, getClass().getClassLoader());
    supertype = (Binding<AbstractActivity>)linker.requestBinding("members/com.ixdelio.android.lib.AbstractActivity", ChooseCityActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectableAnnotations, Set<Binding<?>> injectMembers) {
    injectMembers.add(dataService);
    injectMembers.add(supertype);
  }

  @Override
  public ChooseCityActivity get() {
    ChooseCityActivity result = new ChooseCityActivity();
    // Each get builds a new, non-singleton instance with the no-argument constructor and fills it
    // at once.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ChooseCityActivity object) {
    object.dataService = dataService.get();
    // The supertype binding fills the inherited fields after dataService is set.
    supertype.injectMembers(object);
  }
}

/*
 * Dagger member-injection binding for ChooseCountryActivity, reached by the provide key and the
 * "members/" key given to the constructor. The Linker must call attach first, because that is
 * where the PreferencesService binding and the AbstractActivity members binding are looked up by
 * key string. Until then get and injectMembers would dereference null fields. get builds a new
 * activity and runs injectMembers, which sets the subclass field and then hands the same object to
 * the superclass binding.
 */
package com.ixdelio.android.lib;

import com.ixdelio.android.lib.services.PreferencesService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<ChooseCountryActivity>} implementation
 * which is also a {@code MembersInjector<ChooseCountryActivity>}.
 */
public final class ChooseCountryActivity$$InjectAdapter
    extends Binding<ChooseCountryActivity> {

  private Binding<PreferencesService> preferencesService;
  private Binding<AbstractActivity>  supertype;

  public ChooseCountryActivity$$InjectAdapter() {
    // The boolean false marks this binding as not a singleton, so each get call builds a new
    // instance.
    super("com.ixdelio.android.lib.ChooseCountryActivity", "members/com.ixdelio.android.lib.ChooseCountryActivity", false,
        ChooseCountryActivity.class);
  }

   @Override
  public final void attach(Linker linker) {
    preferencesService = (Binding<PreferencesService>)
        linker.requestBinding("com.ixdelio.android.lib.services.PreferencesService", ChooseCountryActivity.class, getClass().getClassLoader());
    // The "members/" key fills only the @Inject fields declared on AbstractActivity.
    supertype = (Binding<AbstractActivity>)
        linker.requestBinding("members/com.ixdelio.android.lib.AbstractActivity", ChooseCountryActivity.class, getClass().getClassLoader(), false,
            true);
  }

  /**
   * Adds the bindings this binding depends on to {@code dependencies}.
   *
   * @param injectables unused.
   * @param dependencies the set this method populates.
   */
  @Override
  public final void getDependencies(Set<Binding<?>> injectables, Set<Binding<?>> dependencies) {
    dependencies.add(preferencesService);
    dependencies.add(supertype);
  }

  @Override
  public final ChooseCountryActivity get() {
    ChooseCountryActivity result = new ChooseCountryActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public final void injectMembers(ChooseCountryActivity object) {
    object.preferencesService = preferencesService.get();
    // The subclass's own field is set first, then the superclass fields on the same instance.
    supertype.injectMembers(object);
  }

}

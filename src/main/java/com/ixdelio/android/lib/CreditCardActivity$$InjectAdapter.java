/*
 * Dagger member-injection binding for CreditCardActivity, whose superclass is
 * AbstractFragmentActivity. attach looks up the PreferencesService binding and that superclass's
 * members binding by key, and it must run before get or injectMembers. get creates a new activity
 * and injects it. injectMembers sets preferencesService and then passes the object on to the
 * superclass binding.
 */
package com.ixdelio.android.lib;

import com.ixdelio.android.lib.services.PreferencesService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<CreditCardActivity>} implementation
 * which is also a {@code MembersInjector<CreditCardActivity>}.
 */
public final class CreditCardActivity$$InjectAdapter
    extends Binding<CreditCardActivity> {

  private Binding<PreferencesService> preferencesService;
  private Binding<AbstractFragmentActivity>  supertype;

  public CreditCardActivity$$InjectAdapter() {
    // Provide key, members key and false for not a singleton; the class is given as the requiring
    // object.
    super("com.ixdelio.android.lib.CreditCardActivity", "members/com.ixdelio.android.lib.CreditCardActivity", false,
        CreditCardActivity.class);
  }

   @Override
  public final void attach(Linker linker) {
    preferencesService = (Binding<PreferencesService>)
        linker.requestBinding("com.ixdelio.android.lib.services.PreferencesService", CreditCardActivity.class, getClass().getClassLoader());
    // Requests AbstractFragmentActivity's members binding so its inherited @Inject fields get
    // filled on the same object.
    supertype = (Binding<AbstractFragmentActivity>)
        linker.requestBinding("members/com.ixdelio.android.lib.AbstractFragmentActivity", CreditCardActivity.class, getClass().getClassLoader(),
            false, true);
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
  public final CreditCardActivity get() {
    CreditCardActivity result = new CreditCardActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public final void injectMembers(CreditCardActivity object) {
    object.preferencesService = preferencesService.get();
    // Runs after the subclass field is set, so all declared and inherited fields end up injected.
    supertype.injectMembers(object);
  }

}

/*
 * Dagger member-injection binding for CouponDetailsActivity. attach must run before use, since it
 * fills the three binding fields by looking up keys: UsersService, PreferencesService and the
 * AbstractActivity members binding. getDependencies reports those same three bindings, so the
 * graph can check and link them. get creates a fresh activity and injects it. injectMembers sets
 * both service fields from their bindings and then lets the superclass binding fill the inherited
 * @Inject fields.
 */
package com.ixdelio.android.lib;

import com.ixdelio.android.lib.services.PreferencesService;
import com.ixdelio.android.lib.services.UsersService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<CouponDetailsActivity>} implementation
 * which is also a {@code MembersInjector<CouponDetailsActivity>}.
 */
public final class CouponDetailsActivity$$InjectAdapter
    extends Binding<CouponDetailsActivity> {

  private Binding<UsersService> usersService;
  private Binding<PreferencesService> preferencesService;
  private Binding<AbstractActivity>  supertype;

  public CouponDetailsActivity$$InjectAdapter() {
    // Not a singleton (false), so each get call returns a new activity instance.
    super("com.ixdelio.android.lib.CouponDetailsActivity", "members/com.ixdelio.android.lib.CouponDetailsActivity", false,
        CouponDetailsActivity.class);
  }

   @Override
  public final void attach(Linker linker) {
    usersService = (Binding<UsersService>)
        linker.requestBinding("com.ixdelio.android.lib.services.UsersService", CouponDetailsActivity.class, getClass().getClassLoader());
    preferencesService = (Binding<PreferencesService>)
        linker.requestBinding("com.ixdelio.android.lib.services.PreferencesService", CouponDetailsActivity.class, getClass().getClassLoader());
    // The members key pulls in AbstractActivity's own injected fields rather than providing a new
    // AbstractActivity.
    supertype = (Binding<AbstractActivity>)
        linker.requestBinding("members/com.ixdelio.android.lib.AbstractActivity", CouponDetailsActivity.class, getClass().getClassLoader(), false,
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
    // All three bindings are listed so the linker resolves them before this one is used.
    dependencies.add(usersService);
    dependencies.add(preferencesService);
    dependencies.add(supertype);
  }

  @Override
  public final CouponDetailsActivity get() {
    CouponDetailsActivity result = new CouponDetailsActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public final void injectMembers(CouponDetailsActivity object) {
    object.usersService = usersService.get();
    object.preferencesService = preferencesService.get();
    // Superclass fields such as the error service are injected after this class's two fields.
    supertype.injectMembers(object);
  }

}

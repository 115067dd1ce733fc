/*
 * Injects the four service fields of AbstractRecargaFragment, then hands the same object to the
 * members binding of AbstractMainFragment so that inherited fields are filled too. The linker must
 * call attach first, which looks up each binding by its string key. getDependencies then reports
 * those bindings, and injectMembers copies each binding's instance into the fragment.
 */
package com.vellevo.recarga.activity;

import com.obvatia.android.activities.AbstractMainFragment;
import com.vellevo.recarga.services.NetworkHealthService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.RouterService;
import com.vellevo.recarga.services.UserService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class AbstractRecargaFragment$$InjectAdapter extends Binding<AbstractRecargaFragment> {
  private Binding<RouterService> routerService;
  private Binding<UserService> userService;
  private Binding<PreferencesService> preferencesService;
  private Binding<NetworkHealthService> networkHealthService;
  private Binding<AbstractMainFragment> supertype;

  public AbstractRecargaFragment$$InjectAdapter() {
    // The provide key is null and only a members key is given, so this binding fills the fields of
    // a fragment that already exists rather than building one; false marks it as not a singleton.
    super(null, "members/com.vellevo.recarga.activity.AbstractRecargaFragment", false, AbstractRecargaFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    routerService = (Binding<RouterService>) linker.requestBinding("com.vellevo.recarga.services.RouterService", AbstractRecargaFragment.class, getClass().getClassLoader());
    userService = (Binding<UserService>) linker.requestBinding("com.vellevo.recarga.services.UserService", AbstractRecargaFragment.class, getClass().getClassLoader());
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.vellevo.recarga.services.PreferencesService", AbstractRecargaFragment.class, getClass().getClassLoader());
    networkHealthService = (Binding<NetworkHealthService>) linker.requestBinding("com.vellevo.recarga.services.NetworkHealthService", AbstractRecargaFragment.class, getClass().getClassLoader());
    // The parent is requested by its members key so that injectMembers can chain to it, and it is
    // the only request that passes the two extra flags.
    supertype = (Binding<AbstractMainFragment>) linker.requestBinding("members/com.obvatia.android.activities.AbstractMainFragment", AbstractRecargaFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five bindings go into the members set and none into getBindings, because none of them is
    // needed to construct an instance.
    injectMembersBindings.add(routerService);
    injectMembersBindings.add(userService);
    injectMembersBindings.add(preferencesService);
    injectMembersBindings.add(networkHealthService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(AbstractRecargaFragment object) {
    // If attach has not run, these fields are still null and get() fails; this fragment's own
    // fields are set before the parent's injection runs.
    object.routerService = routerService.get();
    object.userService = userService.get();
    object.preferencesService = preferencesService.get();
    object.networkHealthService = networkHealthService.get();
    supertype.injectMembers(object);
  }

}

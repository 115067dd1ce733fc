/*
 * Builds and fills a MyWalletFragment for Dagger. attach resolves four service bindings,
 * UserService, PreferencesService, RouterService and ContextService, plus the members binding of
 * AbstractRecargaFragment. getDependencies lists all five as member-injection needs. injectMembers
 * assigns the four fields and then delegates to the supertype, so the parent's own injected fields
 * are also set.
 */
package com.vellevo.recarga.activity;

import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.RouterService;
import com.vellevo.recarga.services.UserService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class MyWalletFragment$$InjectAdapter extends Binding<MyWalletFragment> {
  private Binding<UserService> userService;
  private Binding<PreferencesService> preferencesService;
  private Binding<RouterService> routerService;
  private Binding<ContextService> contextService;
  private Binding<AbstractRecargaFragment> supertype;

  public MyWalletFragment$$InjectAdapter() {
    // The arguments are the provide key, the members key, a not-singleton flag, and the class that
    // requires the binding.
    super("com.vellevo.recarga.activity.MyWalletFragment", "members/com.vellevo.recarga.activity.MyWalletFragment", false, MyWalletFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    userService = (Binding<UserService>) linker.requestBinding("com.vellevo.recarga.services.UserService", MyWalletFragment.class, getClass().getClassLoader());
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.vellevo.recarga.services.PreferencesService", MyWalletFragment.class, getClass().getClassLoader());
    routerService = (Binding<RouterService>) linker.requestBinding("com.vellevo.recarga.services.RouterService", MyWalletFragment.class, getClass().getClassLoader());
    contextService = (Binding<ContextService>) linker.requestBinding("com.vellevo.recarga.services.ContextService", MyWalletFragment.class, getClass().getClassLoader());
    // The trailing flags let AbstractRecargaFragment link even if it declares no injectable
    // members of its own.
    supertype = (Binding<AbstractRecargaFragment>) linker.requestBinding("members/com.vellevo.recarga.activity.AbstractRecargaFragment", MyWalletFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(userService);
    injectMembersBindings.add(preferencesService);
    injectMembersBindings.add(routerService);
    injectMembersBindings.add(contextService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public MyWalletFragment get() {
    MyWalletFragment result = new MyWalletFragment();
    // A fresh instance comes from the no-argument constructor and is filled before it is returned.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MyWalletFragment object) {
    object.userService = userService.get();
    object.preferencesService = preferencesService.get();
    object.routerService = routerService.get();
    object.contextService = contextService.get();
    // The subclass fields are set first, then the parent class's fields through the supertype
    // binding.
    supertype.injectMembers(object);
  }

}

/*
 * Builds and fills a MyWalletHomeToolbarFragment for Dagger. attach resolves the TrackingService
 * and RouterService bindings and the members binding of MyWalletToolbarFragment, and
 * getDependencies reports all three as member-injection needs. get creates an instance with the
 * no-argument constructor and injects it. injectMembers sets this class's two fields and then
 * passes the object to the supertype binding, so the toolbar parent and its ancestors are filled
 * too.
 */
package com.vellevo.recarga.activity;

import com.vellevo.recarga.services.RouterService;
import com.vellevo.recarga.services.TrackingService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class MyWalletHomeToolbarFragment$$InjectAdapter extends Binding<MyWalletHomeToolbarFragment> {
  private Binding<TrackingService> trackingService;
  private Binding<RouterService> routerService;
  private Binding<MyWalletToolbarFragment> supertype;

  public MyWalletHomeToolbarFragment$$InjectAdapter() {
    // The arguments are the provide key, the members key, a not-singleton flag, and the class that
    // requires the binding.
    super("com.vellevo.recarga.activity.MyWalletHomeToolbarFragment", "members/com.vellevo.recarga.activity.MyWalletHomeToolbarFragment", false, MyWalletHomeToolbarFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    trackingService = (Binding<TrackingService>) linker.requestBinding("com.vellevo.recarga.services.TrackingService", MyWalletHomeToolbarFragment.class, getClass().getClassLoader());
    routerService = (Binding<RouterService>) linker.requestBinding("com.vellevo.recarga.services.RouterService", MyWalletHomeToolbarFragment.class, getClass().getClassLoader());
    // The trailing flags let MyWalletToolbarFragment link even if it declares no injectable
    // members itself.
    supertype = (Binding<MyWalletToolbarFragment>) linker.requestBinding("members/com.vellevo.recarga.activity.MyWalletToolbarFragment", MyWalletHomeToolbarFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(trackingService);
    injectMembersBindings.add(routerService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public MyWalletHomeToolbarFragment get() {
    MyWalletHomeToolbarFragment result = new MyWalletHomeToolbarFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MyWalletHomeToolbarFragment object) {
    object.trackingService = trackingService.get();
    object.routerService = routerService.get();
    // Runs after this class's own fields are set, so the parent's members are filled last.
    supertype.injectMembers(object);
  }

}

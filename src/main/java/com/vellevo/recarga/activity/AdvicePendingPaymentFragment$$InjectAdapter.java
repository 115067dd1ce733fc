/*
 * Dagger binding that builds AdvicePendingPaymentFragment and fills its four service fields. The
 * linker must call attach first, because it resolves each dependency by its key string and stores
 * the result in the fields below. get and injectMembers only read those stored bindings, so
 * calling either before attach fails on null. getDependencies reports the same bindings so the
 * graph can link and validate them. injectMembers sets this class's own fields and then hands the
 * object to the superclass's members binding, which fills whatever AbstractFragment declares.
 */
package com.vellevo.recarga.activity;

import com.obvatia.android.activities.AbstractFragment;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.RouterService;
import com.vellevo.recarga.services.TrackingService;
import com.vellevo.recarga.services.UserService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class AdvicePendingPaymentFragment$$InjectAdapter extends Binding<AdvicePendingPaymentFragment> {
  /**
   * Each of these holds the resolved binding for one injected field and stays null until attach
   * runs.
   */
  private Binding<PreferencesService> preferencesService;
  private Binding<UserService> userService;
  private Binding<RouterService> routerService;
  private Binding<TrackingService> trackingService;
  /**
   * Members-injection binding for the parent class, used to inject inherited fields rather than to
   * create an instance.
   */
  private Binding<AbstractFragment> supertype;

  public AdvicePendingPaymentFragment$$InjectAdapter() {
    // The arguments are the provide key, the members key, false so that no single instance is
    // cached, and the class that requires the binding.
    super("com.vellevo.recarga.activity.AdvicePendingPaymentFragment", "members/com.vellevo.recarga.activity.AdvicePendingPaymentFragment", false, AdvicePendingPaymentFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public final void attach(Linker linker) {
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.vellevo.recarga.services.PreferencesService", AdvicePendingPaymentFragment.class, getClass().getClassLoader());
    userService = (Binding<UserService>) linker.requestBinding("com.vellevo.recarga.services.UserService", AdvicePendingPaymentFragment.class, getClass().getClassLoader());
    routerService = (Binding<RouterService>) linker.requestBinding("com.vellevo.recarga.services.RouterService", AdvicePendingPaymentFragment.class, getClass().getClassLoader());
    trackingService = (Binding<TrackingService>) linker.requestBinding("com.vellevo.recarga.services.TrackingService", AdvicePendingPaymentFragment.class, getClass().getClassLoader());
    // The "members/" prefix asks for the superclass field injector. The false flag lets the parent
    // have no injectable members of its own.
    supertype = (Binding<AbstractFragment>) linker.requestBinding("members/com.obvatia.android.activities.AbstractFragment", AdvicePendingPaymentFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public final void getDependencies(Set<Binding<?>> injectMembersBindings, Set<Binding<?>> injectBindings) {
    // Every dependency goes into injectBindings, and injectMembersBindings is left untouched.
    injectBindings.add(preferencesService);
    injectBindings.add(userService);
    injectBindings.add(routerService);
    injectBindings.add(trackingService);
    injectBindings.add(supertype);
  }

  @Override
  public final AdvicePendingPaymentFragment get() {
    // Because the binding is not a singleton, every call builds and injects a fresh fragment.
    AdvicePendingPaymentFragment result = new AdvicePendingPaymentFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public final void injectMembers(AdvicePendingPaymentFragment object) {
    object.preferencesService = preferencesService.get();
    object.userService = userService.get();
    object.routerService = routerService.get();
    object.trackingService = trackingService.get();
    // The superclass fields are filled after this class's own fields.
    supertype.injectMembers(object);
  }

}

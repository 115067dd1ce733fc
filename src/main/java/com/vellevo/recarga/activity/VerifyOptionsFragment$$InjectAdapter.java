/*
 * Supplies VerifyOptionsFragment instances for Dagger and injects their fields. attach looks up
 * the TrackingService and RouterService bindings plus AbstractFragment's members binding, and
 * getDependencies reports all three for member injection. injectMembers assigns both services and
 * then has the superclass binding inject the fields AbstractFragment declares. attach must come
 * before get or injectMembers, because they dereference the stored bindings.
 */
package com.vellevo.recarga.activity;

import com.obvatia.android.activities.AbstractFragment;
import com.vellevo.recarga.services.RouterService;
import com.vellevo.recarga.services.TrackingService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class VerifyOptionsFragment$$InjectAdapter extends Binding<VerifyOptionsFragment> {
  private Binding<TrackingService> trackingService;
  private Binding<RouterService> routerService;
  private Binding<AbstractFragment> supertype;

  public VerifyOptionsFragment$$InjectAdapter() {
    // The false argument marks the binding as not a singleton, so each get call makes a new
    // fragment.
    super("com.vellevo.recarga.activity.VerifyOptionsFragment", "members/com.vellevo.recarga.activity.VerifyOptionsFragment", false, VerifyOptionsFragment.class);
  }

  @Override
  public final void attach(Linker linker) {
    trackingService = (Binding<TrackingService>) linker.requestBinding("com.vellevo.recarga.services.TrackingService", VerifyOptionsFragment.class, getClass().getClassLoader());
    routerService = (Binding<RouterService>) linker.requestBinding("com.vellevo.recarga.services.RouterService", VerifyOptionsFragment.class, getClass().getClassLoader());
    // This members/ binding injects AbstractFragment's own fields, not the fields of this
    // subclass.
    supertype = (Binding<AbstractFragment>) linker.requestBinding("members/com.obvatia.android.activities.AbstractFragment", VerifyOptionsFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(trackingService);
    injectMembersBindings.add(routerService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public final VerifyOptionsFragment get() {
    VerifyOptionsFragment result = new VerifyOptionsFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public final void injectMembers(VerifyOptionsFragment object) {
    object.trackingService = trackingService.get();
    object.routerService = routerService.get();
    // The subclass services are set first, then the inherited fields.
    supertype.injectMembers(object);
  }
}

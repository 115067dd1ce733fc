/*
 * Dagger binding for AbstractBaseActivity. attach looks up the bindings for the five injected
 * services and for the inherited members. getDependencies reports all of them as member
 * dependencies, and injectMembers copies one instance of each into the activity's fields. The
 * linker must call attach first, because get and injectMembers read the binding fields that attach
 * sets and would fail on null.
 */
package com.ixdelio.android.lib;

import com.ixdelio.android.lib.services.AuthenticationService;
import com.ixdelio.android.lib.services.ErrorService;
import com.ixdelio.android.lib.services.RouterService;
import com.ixdelio.android.lib.services.TrackingService;
import com.obvatia.android.activities.UiLifecycleHelper;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class AbstractBaseActivity$$InjectAdapter extends Binding<AbstractBaseActivity> {
  private Binding<ErrorService> errorService;
  private Binding<UiLifecycleHelper> uiLifecycleHelper;
  private Binding<TrackingService> trackingService;
  private Binding<RouterService> routerService;
  private Binding<AuthenticationService> authenticationService;
  private Binding<com.obvatia.android.activities.AbstractActivity> supertype;

  public AbstractBaseActivity$$InjectAdapter() {
    // The first key lets get provide the class as well as member-inject it. The false flag marks
    // the binding as not a singleton, so each get builds a new object.
    super("com.ixdelio.android.lib.AbstractBaseActivity", "members/com.ixdelio.android.lib.AbstractBaseActivity", false, AbstractBaseActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    errorService = (Binding<ErrorService>)linker.requestBinding("com.ixdelio.android.lib.services.ErrorService", AbstractBaseActivity.class, getClass().getClassLoader());
    uiLifecycleHelper = (Binding<UiLifecycleHelper>)linker.requestBinding("com.obvatia.android.activities.UiLifecycleHelper", AbstractBaseActivity.class, getClass().getClassLoader());
    trackingService = (Binding<TrackingService>)linker.requestBinding("com.ixdelio.android.lib.services.TrackingService", AbstractBaseActivity.class, getClass().getClassLoader());
    routerService = (Binding<RouterService>)linker.requestBinding("com.ixdelio.android.lib.services.RouterService", AbstractBaseActivity.class, getClass().getClassLoader());
    authenticationService = (Binding<AuthenticationService>)linker.requestBinding("com.ixdelio.android.lib.services.AuthenticationService", AbstractBaseActivity.class, getClass().getClassLoader());
    // The parent activity class is requested by its members key, so only its field injection is
    // used, never its construction.
    supertype = (Binding<com.obvatia.android.activities.AbstractActivity>)linker.requestBinding("members/com.obvatia.android.activities.AbstractActivity", AbstractBaseActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectableAnnotations, Set<Binding<?>> injectMembers) {
    // Every binding goes into the member set and none into the first set, because the constructor
    // used in get takes no arguments.
    injectMembers.add(errorService);
    injectMembers.add(uiLifecycleHelper);
    injectMembers.add(trackingService);
    injectMembers.add(routerService);
    injectMembers.add(authenticationService);
    injectMembers.add(supertype);
  }

  @Override
  public AbstractBaseActivity get() {
    // Uses the no-argument constructor, so the object's fields stay null until injectMembers runs
    // on it.
    AbstractBaseActivity result = new AbstractBaseActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AbstractBaseActivity object) {
    object.errorService = errorService.get();
    object.uiLifecycleHelper = uiLifecycleHelper.get();
    object.trackingService = trackingService.get();
    object.routerService = routerService.get();
    object.authenticationService = authenticationService.get();
    // This class's own fields are set first; then the supertype binding fills the fields declared
    // in the parent activity class.
    supertype.injectMembers(object);
  }
}

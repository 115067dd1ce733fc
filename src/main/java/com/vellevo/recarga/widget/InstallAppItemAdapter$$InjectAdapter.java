/*
 * Supplies Dagger member injection for InstallAppItemAdapter. The linker first resolves one
 * binding for each injected field, plus a members binding for the RecyclerViewArrayAdapter
 * superclass. injectMembers then copies each resolved instance into the adapter's fields and
 * passes the same object to the superclass binding. attach must run before getDependencies or
 * injectMembers, because both read the binding fields it fills, and those fields stay null until
 * then.
 */
package com.vellevo.recarga.widget;

import com.android.volley.toolbox.ImageLoader;
import com.obvatia.android.activities.UiLifecycleHelper;
import com.obvatia.android.services.TrackingService;
import com.obvatia.android.widgets.RecyclerViewArrayAdapter;
import com.vellevo.recarga.services.ErrorService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.UserService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<InstallAppItemAdapter>} that injects the members of InstallAppItemAdapter.
 * @see InstallAppItemAdapter
 */
public final class InstallAppItemAdapter$$InjectAdapter extends Binding<InstallAppItemAdapter> {
  private Binding<ImageLoader> imageLoader;
  private Binding<UserService> userService;
  private Binding<PreferencesService> preferencesService;
  private Binding<ErrorService> errorService;
  private Binding<TrackingService> trackingService;
  private Binding<UiLifecycleHelper> uiLifecycleHelper;
  private Binding<RecyclerViewArrayAdapter> supertype;

  public InstallAppItemAdapter$$InjectAdapter() {
    // The "members/" key marks a members-injection binding: the null provide key means this
    // binding never constructs an adapter, and false means it is not a singleton.
    super(null, "members/com.vellevo.recarga.widget.InstallAppItemAdapter", false, InstallAppItemAdapter.class);
  }

  /**
   * Links the dependencies of this binding.
   * @param linker the linker used for linking bindings.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the fully qualified type name; the adapter class is passed as the requester, and
    // this class's loader is used to resolve the type.
    imageLoader = (Binding<ImageLoader>) linker.requestBinding("com.android.volley.toolbox.ImageLoader", InstallAppItemAdapter.class, getClass().getClassLoader());
    userService = (Binding<UserService>) linker.requestBinding("com.vellevo.recarga.services.UserService", InstallAppItemAdapter.class, getClass().getClassLoader());
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.vellevo.recarga.services.PreferencesService", InstallAppItemAdapter.class, getClass().getClassLoader());
    errorService = (Binding<ErrorService>) linker.requestBinding("com.vellevo.recarga.services.ErrorService", InstallAppItemAdapter.class, getClass().getClassLoader());
    trackingService = (Binding<TrackingService>) linker.requestBinding("com.obvatia.android.services.TrackingService", InstallAppItemAdapter.class, getClass().getClassLoader());
    uiLifecycleHelper = (Binding<UiLifecycleHelper>) linker.requestBinding("com.obvatia.android.activities.UiLifecycleHelper", InstallAppItemAdapter.class, getClass().getClassLoader());
    // The superclass is requested by its members key, so fields declared in
    // RecyclerViewArrayAdapter are filled as well as the ones listed above.
    supertype = (Binding<RecyclerViewArrayAdapter>) linker.requestBinding("members/com.obvatia.android.widgets.RecyclerViewArrayAdapter", InstallAppItemAdapter.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Adds the member injection dependencies of this binding to {@code injectMembersBindings}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven bindings go into the members set and none into the get set, because this binding
    // only fills fields on an existing object.
    injectMembersBindings.add(imageLoader);
    injectMembersBindings.add(userService);
    injectMembersBindings.add(preferencesService);
    injectMembersBindings.add(errorService);
    injectMembersBindings.add(trackingService);
    injectMembersBindings.add(uiLifecycleHelper);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any member fields on the given InstallAppItemAdapter object.
   *
   * @param object The InstallAppItemAdapter object to inject.
   */
  @Override
  public void injectMembers(InstallAppItemAdapter object) {
    // These direct assignments compile only because the adapter's injected fields are protected
    // and this class is in the same package.
    object.imageLoader = imageLoader.get();
    object.userService = userService.get();
    object.preferencesService = preferencesService.get();
    object.errorService = errorService.get();
    object.trackingService = trackingService.get();
    object.uiLifecycleHelper = uiLifecycleHelper.get();
    // Superclass members are injected last, after this class's own fields are set.
    supertype.injectMembers(object);
  }

}

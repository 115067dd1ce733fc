/*
 * Registers the ixdelio-package RouterService in a Dagger 1 object graph as a singleton. attach
 * resolves every collaborator by its string key through the Linker, and getDependencies reports
 * those bindings so the graph can check them. get builds the service from four constructor
 * bindings, then calls injectMembers, which fills four annotated fields and hands the same object
 * to the superclass members binding. attach has to run before get or injectMembers, since both
 * read the bindings it stores.
 */
package com.vellevo.recarga.ixdelio;

import com.ixdelio.android.lib.services.ShoppingSession;
import com.ixdelio.android.lib.services.UsersService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class RouterService$$InjectAdapter extends Binding<RouterService> {
  /**
   * The four parameter_ bindings feed the RouterService constructor; the field_ bindings feed its
   * annotated fields after construction.
   */
  private Binding<com.vellevo.recarga.services.PreferencesService> parameter_recargaPreferenceService;
  private Binding<com.vellevo.recarga.services.AuthenticationService> parameter_recargaAuthenticationService;
  private Binding<com.vellevo.recarga.services.RouterService> parameter_recargaRouterService;
  private Binding<com.vellevo.recarga.services.UserService> parameter_recargaUserService;
  private Binding<UsersService> field_usersService;
  private Binding<PreferencesService> field_preferencesService;
  /**
   * Uses the same key as parameter_recargaRouterService, so the field is set once by the
   * constructor and again by injectMembers from the same binding.
   */
  private Binding<com.vellevo.recarga.services.RouterService> field_recargaRouterService;
  private Binding<ShoppingSession> field_shoppingSession;
  private Binding<com.ixdelio.android.lib.services.RouterService> supertype;

  public RouterService$$InjectAdapter() {
    // The provide key is the class name and the members key adds the members/ prefix; true makes
    // this a singleton binding, matching @Singleton on RouterService, and RouterService.class is
    // recorded as the requester.
    super("com.vellevo.recarga.ixdelio.RouterService", "members/com.vellevo.recarga.ixdelio.RouterService", true, RouterService.class);
  }

  @Override
  public void attach(Linker linker) {
    parameter_recargaPreferenceService = (Binding<com.vellevo.recarga.services.PreferencesService>) linker.requestBinding("com.vellevo.recarga.services.PreferencesService", RouterService.class, getClass().getClassLoader());
    parameter_recargaAuthenticationService = (Binding<com.vellevo.recarga.services.AuthenticationService>) linker.requestBinding("com.vellevo.recarga.services.AuthenticationService", RouterService.class, getClass().getClassLoader());
    parameter_recargaRouterService = (Binding<com.vellevo.recarga.services.RouterService>) linker.requestBinding("com.vellevo.recarga.services.RouterService", RouterService.class, getClass().getClassLoader());
    parameter_recargaUserService = (Binding<com.vellevo.recarga.services.UserService>) linker.requestBinding("com.vellevo.recarga.services.UserService", RouterService.class, getClass().getClassLoader());
    field_usersService = (Binding<UsersService>) linker.requestBinding("com.ixdelio.android.lib.services.UsersService", RouterService.class, getClass().getClassLoader());
    // Asks for the PreferencesService of this same package, a different key from the
    // recarga.services PreferencesService requested above.
    field_preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.vellevo.recarga.ixdelio.PreferencesService", RouterService.class, getClass().getClassLoader());
    field_recargaRouterService = (Binding<com.vellevo.recarga.services.RouterService>) linker.requestBinding("com.vellevo.recarga.services.RouterService", RouterService.class, getClass().getClassLoader());
    field_shoppingSession = (Binding<ShoppingSession>) linker.requestBinding("com.ixdelio.android.lib.services.ShoppingSession", RouterService.class, getClass().getClassLoader());
    // Members-only binding of the library RouterService superclass, which injectMembers uses to
    // fill the fields the parent declares.
    supertype = (Binding<com.ixdelio.android.lib.services.RouterService>) linker.requestBinding("members/com.ixdelio.android.lib.services.RouterService", RouterService.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor bindings go into getBindings, while field and supertype bindings go into
    // injectMembersBindings, so the graph can check both sets before any instance is built.
    getBindings.add(parameter_recargaPreferenceService);
    getBindings.add(parameter_recargaAuthenticationService);
    getBindings.add(parameter_recargaRouterService);
    getBindings.add(parameter_recargaUserService);
    injectMembersBindings.add(field_usersService);
    injectMembersBindings.add(field_preferencesService);
    injectMembersBindings.add(field_recargaRouterService);
    injectMembersBindings.add(field_shoppingSession);
    injectMembersBindings.add(supertype);
  }

  @Override
  public RouterService get() {
    // Arguments follow the order the constructor declares: recarga preferences, authentication,
    // router, then user service.
    RouterService result = new RouterService(parameter_recargaPreferenceService.get(), parameter_recargaAuthenticationService.get(), parameter_recargaRouterService.get(), parameter_recargaUserService.get());
    // Members are injected right after construction, so the returned object already has its
    // annotated fields set.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(RouterService object) {
    object.usersService = field_usersService.get();
    object.preferencesService = field_preferencesService.get();
    object.recargaRouterService = field_recargaRouterService.get();
    object.shoppingSession = field_shoppingSession.get();
    // The superclass members are filled last, after this class's own four fields.
    supertype.injectMembers(object);
  }

}

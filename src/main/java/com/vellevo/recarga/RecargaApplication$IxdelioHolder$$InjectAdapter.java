package com.vellevo.recarga;

import com.ixdelio.android.lib.services.AuthenticationService;
import com.ixdelio.android.lib.services.ErrorService;
import com.ixdelio.android.lib.services.OrdersService;
import com.ixdelio.android.lib.services.PreferencesService;
import com.ixdelio.android.lib.services.RouterService;
import com.ixdelio.android.lib.services.UsersService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * ANY CHANGE TO THIS FILE WILL BE OVERWRITTEN BY THE APT PROCESSOR!
 */
public final class RecargaApplication$IxdelioHolder$$InjectAdapter extends Binding<RecargaApplication.IxdelioHolder> {
  private Binding<UsersService> usersService;
  private Binding<AuthenticationService> authenticationService;
  private Binding<PreferencesService> preferencesService;
  private Binding<OrdersService> ordersService;
  private Binding<RouterService> routerService;
  private Binding<ErrorService> errorService;

  public RecargaApplication$IxdelioHolder$$InjectAdapter() {
    // Not a singleton: each get() creates a new holder. buildIxdelioGraph only injects into a
    // holder it creates itself.
    super("com.vellevo.recarga.RecargaApplication$IxdelioHolder", "members/com.vellevo.recarga.RecargaApplication$IxdelioHolder", false, RecargaApplication.IxdelioHolder.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Keys are the Ixdelio library types, not the com.vellevo.recarga services with the same
    // simple names.
    usersService = (Binding<UsersService>) linker.requestBinding("com.ixdelio.android.lib.services.UsersService", RecargaApplication.IxdelioHolder.class, getClass().getClassLoader());
    authenticationService = (Binding<AuthenticationService>) linker.requestBinding("com.ixdelio.android.lib.services.AuthenticationService", RecargaApplication.IxdelioHolder.class, getClass().getClassLoader());
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.ixdelio.android.lib.services.PreferencesService", RecargaApplication.IxdelioHolder.class, getClass().getClassLoader());
    ordersService = (Binding<OrdersService>) linker.requestBinding("com.ixdelio.android.lib.services.OrdersService", RecargaApplication.IxdelioHolder.class, getClass().getClassLoader());
    routerService = (Binding<RouterService>) linker.requestBinding("com.ixdelio.android.lib.services.RouterService", RecargaApplication.IxdelioHolder.class, getClass().getClassLoader());
    errorService = (Binding<ErrorService>) linker.requestBinding("com.ixdelio.android.lib.services.ErrorService", RecargaApplication.IxdelioHolder.class, getClass().getClassLoader());
  }

  /**
   * Field injection only, so every binding is a members dependency.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(usersService);
    injectMembersBindings.add(authenticationService);
    injectMembersBindings.add(preferencesService);
    injectMembersBindings.add(ordersService);
    injectMembersBindings.add(routerService);
    injectMembersBindings.add(errorService);
  }

  @Override
  public RecargaApplication.IxdelioHolder get() {
    RecargaApplication.IxdelioHolder result = new RecargaApplication.IxdelioHolder();
    injectMembers(result);
    return result;
  }

  /**
   * Fills all six fields, so every service is set when buildIxdelioGraph wires them right after
   * injection.
   */
  @Override
  public void injectMembers(RecargaApplication.IxdelioHolder object) {
    object.usersService = usersService.get();
    object.authenticationService = authenticationService.get();
    object.preferencesService = preferencesService.get();
    object.ordersService = ordersService.get();
    object.routerService = routerService.get();
    object.errorService = errorService.get();
  }
}

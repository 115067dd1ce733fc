/*
 * Binding that can both construct CashbackHelpDialog and fill its router and users service fields.
 * attach must run before get or injectMembers, which read the bindings it stores.
 */
package com.ixdelio.android.lib;

import com.ixdelio.android.lib.services.RouterService;
import com.ixdelio.android.lib.services.UsersService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CashbackHelpDialog$$InjectAdapter extends Binding<CashbackHelpDialog> {
  private Binding<RouterService> routerService;
  private Binding<UsersService> usersService;

  public CashbackHelpDialog$$InjectAdapter() {
    super("com.ixdelio.android.lib.CashbackHelpDialog", "members/com.ixdelio.android.lib.CashbackHelpDialog", false, CashbackHelpDialog.class);
  }

  @Override
  public void attach(Linker linker) {
    routerService = (Binding<RouterService>)linker.requestBinding("com.ixdelio.android.lib.services.RouterService", CashbackHelpDialog.class, getClass().getClassLoader());
    usersService = (Binding<UsersService>)linker.requestBinding("com.ixdelio.android.lib.services.UsersService", CashbackHelpDialog.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectableAnnotations, Set<Binding<?>> injectMembers) {
    injectMembers.add(routerService);
    injectMembers.add(usersService);
  }

  @Override
  public CashbackHelpDialog get() {
    // A dialog built here has no arguments, so its onCreate leaves the amount null and the body
    // text is never filled in.
    CashbackHelpDialog result = new CashbackHelpDialog();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CashbackHelpDialog object) {
    object.routerService = routerService.get();
    // No supertype binding is chained, so only these two fields are filled.
    object.usersService = usersService.get();
  }
}

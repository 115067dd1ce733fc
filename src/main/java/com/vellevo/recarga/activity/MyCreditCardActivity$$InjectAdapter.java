/*
 * Builds and fills a MyCreditCardActivity for Dagger. attach looks up the UserService binding and
 * the members binding of AbstractActivity, and getDependencies reports both as member-injection
 * needs. get constructs the activity with its no-argument constructor and then calls
 * injectMembers. injectMembers sets userService and then hands the object to the supertype
 * binding, so the parent class's fields are filled as well.
 */
package com.vellevo.recarga.activity;

import com.vellevo.recarga.services.UserService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class MyCreditCardActivity$$InjectAdapter extends Binding<MyCreditCardActivity> {
  private Binding<UserService> userService;
  private Binding<AbstractActivity> supertype;

  public MyCreditCardActivity$$InjectAdapter() {
    // The arguments are the provide key, the members key, a not-singleton flag, and the class that
    // requires the binding.
    super("com.vellevo.recarga.activity.MyCreditCardActivity", "members/com.vellevo.recarga.activity.MyCreditCardActivity", false, MyCreditCardActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    userService = (Binding<UserService>) linker.requestBinding("com.vellevo.recarga.services.UserService", MyCreditCardActivity.class, getClass().getClassLoader());
    // The two trailing flags let AbstractActivity be linked even if it declares no injectable
    // members itself.
    supertype = (Binding<AbstractActivity>) linker.requestBinding("members/com.vellevo.recarga.activity.AbstractActivity", MyCreditCardActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(userService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public MyCreditCardActivity get() {
    MyCreditCardActivity result = new MyCreditCardActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MyCreditCardActivity object) {
    object.userService = userService.get();
    supertype.injectMembers(object);
  }

}

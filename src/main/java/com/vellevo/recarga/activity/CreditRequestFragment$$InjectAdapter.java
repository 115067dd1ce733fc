/*
 * Dagger binding that builds CreditRequestFragment instances and injects them. attach resolves
 * ShareService, ContextService, UserService and the members binding of AbstractRecargaFragment.
 * getDependencies reports all four, each as a members-injection dependency. injectMembers assigns
 * the three service fields and then delegates to the superclass binding so inherited fields are
 * filled. attach must run before get or injectMembers, because the binding fields are null until
 * then.
 */
package com.vellevo.recarga.activity;

import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.ShareService;
import com.vellevo.recarga.services.UserService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CreditRequestFragment$$InjectAdapter extends Binding<CreditRequestFragment> {
  private Binding<ShareService> shareService;
  private Binding<ContextService> contextService;
  private Binding<UserService> userService;
  private Binding<AbstractRecargaFragment> supertype;

  public CreditRequestFragment$$InjectAdapter() {
    // The false flag means no instance is cached, so every get() builds a new fragment.
    super("com.vellevo.recarga.activity.CreditRequestFragment", "members/com.vellevo.recarga.activity.CreditRequestFragment", false, CreditRequestFragment.class);
  }

  @Override
  public final void attach(Linker linker) {
    shareService = (Binding<ShareService>)linker.requestBinding("com.vellevo.recarga.services.ShareService", CreditRequestFragment.class, getClass().getClassLoader());
    contextService = (Binding<ContextService>)linker.requestBinding("com.vellevo.recarga.services.ContextService", CreditRequestFragment.class, getClass().getClassLoader());
    userService = (Binding<UserService>)linker.requestBinding("com.vellevo.recarga.services.UserService", CreditRequestFragment.class, getClass().getClassLoader());
    // Field injection for the superclass is requested with the "members/" key prefix. The fragment
    // is never provided as that type.
    supertype = (Binding<AbstractRecargaFragment>)linker.requestBinding("members/com.vellevo.recarga.activity.AbstractRecargaFragment", CreditRequestFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(shareService);
    injectMembersBindings.add(contextService);
    injectMembersBindings.add(userService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public final CreditRequestFragment get() {
    // Built with the no-argument constructor, then filled by injectMembers, so get() returns a
    // fully injected fragment.
    CreditRequestFragment result = new CreditRequestFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public final void injectMembers(CreditRequestFragment object) {
    object.shareService = shareService.get();
    object.contextService = contextService.get();
    object.userService = userService.get();
    // Runs after this class's three fields are set, so the superclass's injected fields are filled
    // last.
    supertype.injectMembers(object);
  }

}

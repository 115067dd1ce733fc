package com.vellevo.recarga.activity;

import com.vellevo.recarga.services.ShareService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Binding for WinCreditSmsFragment. It injects shareService, then the ContactsListFragment
 * members.
 */
public final class WinCreditSmsFragment$$InjectAdapter extends Binding<WinCreditSmsFragment> {
  private Binding<ShareService> shareService;
  private Binding<ContactsListFragment> supertype;

  public WinCreditSmsFragment$$InjectAdapter() {
    // Not a singleton: get() builds a new fragment on every call.
    super("com.vellevo.recarga.activity.WinCreditSmsFragment", "members/com.vellevo.recarga.activity.WinCreditSmsFragment", false, WinCreditSmsFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    shareService = (Binding<ShareService>) linker.requestBinding("com.vellevo.recarga.services.ShareService", WinCreditSmsFragment.class, getClass().getClassLoader());
    // The members key of the supertype makes ContactsListFragment's own fields injected as well.
    supertype = (Binding<ContactsListFragment>) linker.requestBinding("members/com.vellevo.recarga.activity.ContactsListFragment", WinCreditSmsFragment.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to collect dependencies for bindings/providers
   * according to their dependency graph.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(shareService);
    injectMembersBindings.add(supertype);
  }

  /**
   * Used internally to obtain values for each key of this binding.
   */
  @Override
  public WinCreditSmsFragment get() {
    WinCreditSmsFragment result = new WinCreditSmsFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Used internally to inject members on requested instances.
   */
  @Override
  public void injectMembers(WinCreditSmsFragment object) {
    // This class's field is set first, then the supertype injects its members into the same
    // object.
    object.shareService = shareService.get();
    supertype.injectMembers(object);
  }

}

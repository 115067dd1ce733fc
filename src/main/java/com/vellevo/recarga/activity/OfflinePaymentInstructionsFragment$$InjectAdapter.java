/*
 * Builds and injects OfflinePaymentInstructionsFragment instances for Dagger's object graph.
 * attach asks the Linker for the three service bindings and for the members binding of
 * AbstractRecargaFragment. getDependencies reports those four as members-injection dependencies.
 * get constructs a fragment and hands it to injectMembers, which copies in the service instances
 * and then lets the supertype binding fill the inherited fields. attach must run before get or
 * injectMembers, because every binding field stays null until it does.
 */
package com.vellevo.recarga.activity;

import com.vellevo.recarga.services.NotificationService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.ShareService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class OfflinePaymentInstructionsFragment$$InjectAdapter extends Binding<OfflinePaymentInstructionsFragment> {
  private Binding<ShareService> shareService;
  private Binding<PreferencesService> preferencesService;
  private Binding<NotificationService> notificationService;
  /**
   * Members-only binding for the parent class, used to inject the fields that
   * AbstractRecargaFragment itself declares.
   */
  private Binding<AbstractRecargaFragment> supertype;

  public OfflinePaymentInstructionsFragment$$InjectAdapter() {
    // The false argument marks the binding as not a singleton, so each get call builds a new
    // fragment.
    super("com.vellevo.recarga.activity.OfflinePaymentInstructionsFragment", "members/com.vellevo.recarga.activity.OfflinePaymentInstructionsFragment", false, OfflinePaymentInstructionsFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    shareService = (Binding<ShareService>) linker.requestBinding("com.vellevo.recarga.services.ShareService", OfflinePaymentInstructionsFragment.class, getClass().getClassLoader());
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.vellevo.recarga.services.PreferencesService", OfflinePaymentInstructionsFragment.class, getClass().getClassLoader());
    notificationService = (Binding<NotificationService>) linker.requestBinding("com.vellevo.recarga.services.NotificationService", OfflinePaymentInstructionsFragment.class, getClass().getClassLoader());
    // The trailing false means the parent class is not required to declare injectable members of
    // its own.
    supertype = (Binding<AbstractRecargaFragment>) linker.requestBinding("members/com.vellevo.recarga.activity.AbstractRecargaFragment", OfflinePaymentInstructionsFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(shareService);
    injectMembersBindings.add(preferencesService);
    injectMembersBindings.add(notificationService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public OfflinePaymentInstructionsFragment get() {
    OfflinePaymentInstructionsFragment result = new OfflinePaymentInstructionsFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(OfflinePaymentInstructionsFragment object) {
    object.shareService = shareService.get();
    object.preferencesService = preferencesService.get();
    object.notificationService = notificationService.get();
    supertype.injectMembers(object);
  }

}

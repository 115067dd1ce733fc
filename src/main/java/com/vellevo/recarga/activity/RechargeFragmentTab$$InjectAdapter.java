/*
 * Wires RechargeFragmentTab into Dagger's object graph. attach asks the Linker for bindings of the
 * three injected services and for the members binding of AbstractPhoneFragment, getDependencies
 * reports them, and get or injectMembers fill the fragment's fields from them. attach must run
 * before get or injectMembers, because until then the binding fields are null.
 */
package com.vellevo.recarga.activity;

import com.vellevo.recarga.services.PhoneNumberService;
import com.vellevo.recarga.services.ShareService;
import com.vellevo.recarga.util.ImageCache;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * {@link dagger.internal.Binding Binding} for {@link RechargeFragmentTab}.
 */
public final class RechargeFragmentTab$$InjectAdapter extends Binding<RechargeFragmentTab> {
  private Binding<ImageCache> imageCache;
  private Binding<ShareService> shareService;
  private Binding<PhoneNumberService> phoneNumberService;
  private Binding<AbstractPhoneFragment> supertype;

  public RechargeFragmentTab$$InjectAdapter() {
    super("com.vellevo.recarga.activity.RechargeFragmentTab", "members/com.vellevo.recarga.activity.RechargeFragmentTab", false, RechargeFragmentTab.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public final void attach(Linker linker) {
    imageCache = (Binding<ImageCache>) linker.requestBinding("com.vellevo.recarga.util.ImageCache", RechargeFragmentTab.class, getClass().getClassLoader());
    shareService = (Binding<ShareService>) linker.requestBinding("com.vellevo.recarga.services.ShareService", RechargeFragmentTab.class, getClass().getClassLoader());
    phoneNumberService = (Binding<PhoneNumberService>) linker.requestBinding("com.vellevo.recarga.services.PhoneNumberService", RechargeFragmentTab.class, getClass().getClassLoader());
    // The superclass is requested by its members key, so this binding borrows only its field
    // injection and not its construction.
    supertype = (Binding<AbstractPhoneFragment>) linker.requestBinding("members/com.vellevo.recarga.activity.AbstractPhoneFragment", RechargeFragmentTab.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency is reported as a members-injection one, and getBindings is left empty.
    injectMembersBindings.add(imageCache);
    injectMembersBindings.add(shareService);
    injectMembersBindings.add(phoneNumberService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public final RechargeFragmentTab get() {
    RechargeFragmentTab result = new RechargeFragmentTab();
    injectMembers(result);
    return result;
  }

  @Override
  public final void injectMembers(RechargeFragmentTab object) {
    object.imageCache = imageCache.get();
    object.shareService = shareService.get();
    object.phoneNumberService = phoneNumberService.get();
    // Fields declared in AbstractPhoneFragment are filled after this class's own three fields.
    supertype.injectMembers(object);
  }

}

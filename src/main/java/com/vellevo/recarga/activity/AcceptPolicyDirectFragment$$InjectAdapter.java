/*
 * Dagger binding that builds an AcceptPolicyDirectFragment and fills its injected fields. attach
 * looks up one binding for each injected field and one for the superclass, and it must run before
 * get or injectMembers, or the fields used there are still null. getDependencies reports these to
 * the linker. get creates the fragment and then injects it. injectMembers sets this class's three
 * fields and then lets the superclass binding fill the inherited ones.
 */
package com.vellevo.recarga.activity;

import com.vellevo.recarga.services.ShareService;
import com.vellevo.recarga.services.ssc.SecuritySignalsCollector;
import com.vellevo.recarga.util.ImageCache;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class AcceptPolicyDirectFragment$$InjectAdapter extends Binding<AcceptPolicyDirectFragment> {
  private Binding<SecuritySignalsCollector> securitySignalsCollector;
  private Binding<ShareService> shareService;
  private Binding<ImageCache> imageCache;
  private Binding<AbstractRecargaFragment> supertype;

  public AcceptPolicyDirectFragment$$InjectAdapter() {
    // The first key provides the fragment and the "members/" key injects its fields. The false
    // flag makes this binding not a singleton, so each get() builds a new fragment.
    super("com.vellevo.recarga.activity.AcceptPolicyDirectFragment", "members/com.vellevo.recarga.activity.AcceptPolicyDirectFragment", false, AcceptPolicyDirectFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    securitySignalsCollector = (Binding<SecuritySignalsCollector>) linker.requestBinding("com.vellevo.recarga.services.ssc.SecuritySignalsCollector", AcceptPolicyDirectFragment.class, getClass().getClassLoader());
    shareService = (Binding<ShareService>) linker.requestBinding("com.vellevo.recarga.services.ShareService", AcceptPolicyDirectFragment.class, getClass().getClassLoader());
    imageCache = (Binding<ImageCache>) linker.requestBinding("com.vellevo.recarga.util.ImageCache", AcceptPolicyDirectFragment.class, getClass().getClassLoader());
    // The "members/" key asks for the superclass's field injector, not for a provider of the
    // superclass type.
    supertype = (Binding<AbstractRecargaFragment>) linker.requestBinding("members/com.vellevo.recarga.activity.AbstractRecargaFragment", AcceptPolicyDirectFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four go into injectMembersBindings and none into getBindings, because they are used only
    // to set fields and never to construct the fragment.
    injectMembersBindings.add(securitySignalsCollector);
    injectMembersBindings.add(shareService);
    injectMembersBindings.add(imageCache);
    injectMembersBindings.add(supertype);
  }

  @Override
  public AcceptPolicyDirectFragment get() {
    AcceptPolicyDirectFragment result = new AcceptPolicyDirectFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AcceptPolicyDirectFragment object) {
    object.securitySignalsCollector = securitySignalsCollector.get();
    object.shareService = shareService.get();
    object.imageCache = imageCache.get();
    // The superclass fields are filled after this class's own three fields.
    supertype.injectMembers(object);
  }

}

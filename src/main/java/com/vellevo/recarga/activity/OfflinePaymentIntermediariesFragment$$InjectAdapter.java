/*
 * Supplies OfflinePaymentIntermediariesFragment instances with a context service, a preferences
 * service and a Volley ImageLoader. attach resolves one Binding per dependency plus a members
 * binding for AbstractRecargaFragment. getDependencies lists all four under members injection so
 * the Linker can check the graph. injectMembers pulls a value from each binding into the
 * fragment's fields and then runs the parent injection. get and injectMembers depend on attach
 * having run first; before that the binding fields are still null.
 */
package com.vellevo.recarga.activity;

import com.android.volley.toolbox.ImageLoader;
import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.PreferencesService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class OfflinePaymentIntermediariesFragment$$InjectAdapter extends Binding<OfflinePaymentIntermediariesFragment> {
  private Binding<ContextService> contextService;
  private Binding<PreferencesService> preferencesService;
  private Binding<ImageLoader> imageLoader;
  private Binding<AbstractRecargaFragment> supertype;

  public OfflinePaymentIntermediariesFragment$$InjectAdapter() {
    // This binding is not a singleton, so each get call returns a fresh fragment. The plain key
    // and the "members/" key let the graph both construct a fragment and inject an existing one.
    super("com.vellevo.recarga.activity.OfflinePaymentIntermediariesFragment", "members/com.vellevo.recarga.activity.OfflinePaymentIntermediariesFragment", false, OfflinePaymentIntermediariesFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    contextService = (Binding<ContextService>) linker.requestBinding("com.vellevo.recarga.services.ContextService", OfflinePaymentIntermediariesFragment.class, getClass().getClassLoader());
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.vellevo.recarga.services.PreferencesService", OfflinePaymentIntermediariesFragment.class, getClass().getClassLoader());
    imageLoader = (Binding<ImageLoader>) linker.requestBinding("com.android.volley.toolbox.ImageLoader", OfflinePaymentIntermediariesFragment.class, getClass().getClassLoader());
    supertype = (Binding<AbstractRecargaFragment>) linker.requestBinding("members/com.vellevo.recarga.activity.AbstractRecargaFragment", OfflinePaymentIntermediariesFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Nothing goes into getBindings because construction uses the no-argument constructor; every
    // dependency is a field.
    injectMembersBindings.add(contextService);
    injectMembersBindings.add(preferencesService);
    injectMembersBindings.add(imageLoader);
    injectMembersBindings.add(supertype);
  }

  @Override
  public OfflinePaymentIntermediariesFragment get() {
    OfflinePaymentIntermediariesFragment result = new OfflinePaymentIntermediariesFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(OfflinePaymentIntermediariesFragment object) {
    object.contextService = contextService.get();
    object.preferencesService = preferencesService.get();
    object.imageLoader = imageLoader.get();
    supertype.injectMembers(object);
  }

}

/*
 * Dagger binding that builds a TransportCardsFragment and fills its injected members. The linker
 * calls attach first to resolve the ImageCache binding and the members binding of
 * AbstractRecargaFragment, and get and injectMembers need those two bindings to be set before they
 * run. getDependencies reports both bindings as member-injection dependencies.
 */
package com.vellevo.recarga.activity;

import com.vellevo.recarga.util.ImageCache;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class TransportCardsFragment$$InjectAdapter extends Binding<TransportCardsFragment> {
  private Binding<ImageCache> imageCache;
  private Binding<AbstractRecargaFragment> supertype;

  public TransportCardsFragment$$InjectAdapter() {
    super("com.vellevo.recarga.activity.TransportCardsFragment", "members/com.vellevo.recarga.activity.TransportCardsFragment", false, TransportCardsFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    // Keyed by the type name alone, so whatever binding provides ImageCache supplies the instance.
    imageCache = (Binding<ImageCache>) linker.requestBinding("com.vellevo.recarga.util.ImageCache", TransportCardsFragment.class, getClass().getClassLoader());
    supertype = (Binding<AbstractRecargaFragment>) linker.requestBinding("members/com.vellevo.recarga.activity.AbstractRecargaFragment", TransportCardsFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(imageCache);
    injectMembersBindings.add(supertype);
  }

  @Override
  public TransportCardsFragment get() {
    // The fragment is built with its no-argument constructor.
    TransportCardsFragment result = new TransportCardsFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(TransportCardsFragment object) {
    // The subclass field is set first, then the superclass members are injected.
    object.imageCache = imageCache.get();
    supertype.injectMembers(object);
  }

}

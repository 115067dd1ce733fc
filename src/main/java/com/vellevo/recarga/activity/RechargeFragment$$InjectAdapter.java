/*
 * Lets Dagger build and field-inject RechargeFragment. attach resolves one binding for ImageCache
 * and one for the members of AbstractPhoneFragment. get creates the fragment with its no-argument
 * constructor and passes it to injectMembers. injectMembers sets imageCache and then lets the
 * supertype binding fill the inherited fields. attach must run before get or injectMembers,
 * because both binding fields stay null until then.
 */
package com.vellevo.recarga.activity;

import com.vellevo.recarga.util.ImageCache;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding Binding&lt;T&gt;} implementation which injects a type's fields.
 */
public final class RechargeFragment$$InjectAdapter extends Binding<RechargeFragment> {
  private Binding<ImageCache> imageCache;
  private Binding<AbstractPhoneFragment> supertype;

  public RechargeFragment$$InjectAdapter() {
    // The first key provides the type and the second injects only its members; false marks the
    // binding as not a singleton, so each get call yields a new fragment.
    super("com.vellevo.recarga.activity.RechargeFragment", "members/com.vellevo.recarga.activity.RechargeFragment", false, RechargeFragment.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public final void attach(Linker linker) {
    imageCache = (Binding<ImageCache>) linker.requestBinding("com.vellevo.recarga.util.ImageCache", RechargeFragment.class, getClass().getClassLoader());
    // The members/ key asks for a binding that only injects fields into an existing object, so no
    // second AbstractPhoneFragment is ever constructed.
    supertype = (Binding<AbstractPhoneFragment>) linker.requestBinding("members/com.vellevo.recarga.activity.AbstractPhoneFragment", RechargeFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(imageCache);
    injectMembersBindings.add(supertype);
  }

  @Override
  public final RechargeFragment get() {
    RechargeFragment result = new RechargeFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public final void injectMembers(RechargeFragment object) {
    object.imageCache = imageCache.get();
    // Own fields are set first, then inherited ones, so the whole object is injected after one
    // call.
    supertype.injectMembers(object);
  }

}

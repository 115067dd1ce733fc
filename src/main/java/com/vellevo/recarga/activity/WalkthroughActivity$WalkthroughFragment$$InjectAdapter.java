/*
 * Injects the Volley ImageLoader into WalkthroughActivity.WalkthroughFragment. attach requests the
 * ImageLoader binding from the linker, and getDependencies reports it. get builds a new fragment
 * with its no-argument constructor, and injectMembers sets imageLoader on it.
 */
package com.vellevo.recarga.activity;

import com.android.volley.toolbox.ImageLoader;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class WalkthroughActivity$WalkthroughFragment$$InjectAdapter extends Binding<WalkthroughActivity.WalkthroughFragment> {
  private Binding<ImageLoader> imageLoader;

  public WalkthroughActivity$WalkthroughFragment$$InjectAdapter() {
    super("com.vellevo.recarga.activity.WalkthroughActivity$WalkthroughFragment", "members/com.vellevo.recarga.activity.WalkthroughActivity$WalkthroughFragment", false, com.vellevo.recarga.activity.WalkthroughActivity.WalkthroughFragment.class);
  }

  @Override @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The key is the fully qualified class name with no members/ prefix, because an ImageLoader
    // instance is wanted rather than field injection into one.
    imageLoader = (Binding<ImageLoader>) linker.requestBinding("com.android.volley.toolbox.ImageLoader", com.vellevo.recarga.activity.WalkthroughActivity.WalkthroughFragment.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(imageLoader);
  }

  @Override
  public WalkthroughActivity.WalkthroughFragment get() {
    com.vellevo.recarga.activity.WalkthroughActivity.WalkthroughFragment result = new com.vellevo.recarga.activity.WalkthroughActivity.WalkthroughFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Only imageLoader is set; since no supertype binding is requested, nothing is injected into
   * fields the fragment inherits.
   */
  @Override
  public void injectMembers(com.vellevo.recarga.activity.WalkthroughActivity.WalkthroughFragment object) {
    object.imageLoader = imageLoader.get();
  }

}

/*
 * Dagger binding for SplashActivity. attach resolves the CacheManager, AndroidDeferredManager and
 * parent AbstractActivity members bindings. get builds the activity with the no-argument
 * constructor and injects it. injectMembers sets the two own fields and then hands the same object
 * to the parent binding for the inherited fields. attach must run first, because the other methods
 * read the bindings it stores.
 */
package com.vellevo.recarga.activity;

import com.vellevo.recarga.cache.CacheManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import org.jdeferred.android.AndroidDeferredManager;

public final class SplashActivity$$InjectAdapter extends Binding<SplashActivity> {
  private Binding<CacheManager> cacheManager;
  private Binding<AndroidDeferredManager> deferredManager;
  private Binding<AbstractActivity> supertype;

  public SplashActivity$$InjectAdapter() {
    // The false flag marks the binding as not a singleton, so each get() creates a new instance.
    super("com.vellevo.recarga.activity.SplashActivity", "members/com.vellevo.recarga.activity.SplashActivity", false, SplashActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    cacheManager = (Binding<CacheManager>) linker.requestBinding("com.vellevo.recarga.cache.CacheManager", SplashActivity.class, getClass().getClassLoader());
    deferredManager = (Binding<AndroidDeferredManager>) linker.requestBinding("org.jdeferred.android.AndroidDeferredManager", SplashActivity.class, getClass().getClassLoader());
    // The members/ key injects the parent's fields into an existing object rather than providing a
    // new one.
    supertype = (Binding<AbstractActivity>) linker.requestBinding("members/com.vellevo.recarga.activity.AbstractActivity", SplashActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only members bindings are listed, because construction takes no injected arguments.
    injectMembersBindings.add(cacheManager);
    injectMembersBindings.add(deferredManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SplashActivity get() {
    SplashActivity result = new SplashActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SplashActivity object) {
    object.cacheManager = cacheManager.get();
    object.deferredManager = deferredManager.get();
    // The own fields are set first, then the inherited ones through the parent binding.
    supertype.injectMembers(object);
  }

}

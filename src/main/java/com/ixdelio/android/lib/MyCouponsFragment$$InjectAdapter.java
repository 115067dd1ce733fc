package com.ixdelio.android.lib;

import com.android.volley.toolbox.ImageLoader;
import com.ixdelio.android.lib.services.PreferencesService;
import com.ixdelio.android.lib.services.UsersService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<MyCouponsFragment>} implementation which satisfies
 * dependencies of {@code MyCouponsFragment} instances, which should be constructed
 * with {@code new MyCouponsFragment(...)}. Note that injection on
 * fields and methods is also supported.
 */
public final class MyCouponsFragment$$InjectAdapter
    extends Binding<MyCouponsFragment> {
  private Binding<UsersService> usersService;
  private Binding<PreferencesService> preferencesService;
  private Binding<ImageLoader> imageLoader;
  private Binding<AbstractMainFragment> supertype;
  
  /**
   * Creates a binding for dependency injection, but does not perform the
   * lookup until the linking operation is performed.
   */
  public MyCouponsFragment$$InjectAdapter() {
    // The first key serves provision and the second serves members injection. NOT_SINGLETON means
    // each get() builds a new fragment.
    super("com.ixdelio.android.lib.MyCouponsFragment", "members/com.ixdelio.android.lib.MyCouponsFragment", NOT_SINGLETON, MyCouponsFragment.class);
  }
  
  /**
   * Performs the dependency lookup. This adapter stores a field for each
   * constructor parameter, field and method. In each linking operation, we
   * need to cross-reference the graph and provide those references here.
   */
  @Override
  public final void attach(Linker linker) {
    // Each service is looked up by its class name key. Linking fails if the graph binds none of
    // them.
    usersService = (Binding<UsersService>) linker.requestBinding("com.ixdelio.android.lib.services.UsersService", MyCouponsFragment.class, getClass().getClassLoader());
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.ixdelio.android.lib.services.PreferencesService", MyCouponsFragment.class, getClass().getClassLoader());
    imageLoader = (Binding<ImageLoader>) linker.requestBinding("com.android.volley.toolbox.ImageLoader", MyCouponsFragment.class, getClass().getClassLoader());
    // This requests the members binding of AbstractMainFragment, so the superclass's injected
    // fields are filled as well.
    supertype = (Binding<AbstractMainFragment>) linker.requestBinding("members/com.ixdelio.android.lib.AbstractMainFragment", MyCouponsFragment.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Add each field binding to bindings which need injection.
   */
  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Everything goes to injectMembersBindings because the fragment is built with its no-argument
    // constructor. getBindings stays empty.
    injectMembersBindings.add(usersService);
    injectMembersBindings.add(preferencesService);
    injectMembersBindings.add(imageLoader);
    injectMembersBindings.add(supertype);
  }
  
  /**
   * Returns a new instance of {@code MyCouponsFragment} with
   * its injectable members injected.
   */
  @Override
  public final MyCouponsFragment get() {
    // Uses the no-argument constructor, which Android also needs when it recreates fragments.
    MyCouponsFragment result = new MyCouponsFragment();
    injectMembers(result);
    return result;
  }
  
  /**
   * Injects any {@code @Inject} annotated fields in the given instance.
   */
  @Override
  public final void injectMembers(MyCouponsFragment object) {
    // This class's fields are set first, then the superclass's members through supertype.
    object.usersService = usersService.get();
    object.preferencesService = preferencesService.get();
    object.imageLoader = imageLoader.get();
    supertype.injectMembers(object);
  }
}

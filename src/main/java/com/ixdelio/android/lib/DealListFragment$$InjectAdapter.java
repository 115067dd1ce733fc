/*
 * Builds and field-injects DealListFragment instances for Dagger's runtime. The linker first calls
 * attach to resolve one binding per injected field plus one for the members of
 * AbstractMainFragment. getDependencies then reports all of them as members-injection
 * dependencies, and afterwards get or injectMembers read values from those bindings. All binding
 * fields stay null until attach has run, so get and injectMembers depend on that call order.
 */
package com.ixdelio.android.lib;

import com.ixdelio.android.lib.dataloader.ContextService;
import com.ixdelio.android.lib.dataloader.ItemsService;
import com.ixdelio.android.lib.services.DataService;
import com.ixdelio.android.lib.services.PreferencesService;
import com.ixdelio.android.lib.services.RouterService;
import com.ixdelio.android.lib.services.UsersService;
import com.obvatia.android.dataloader.LruBitmapCache;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DealListFragment$$InjectAdapter extends Binding<DealListFragment> {
  private Binding<PreferencesService> preferencesService;
  private Binding<DataService> dataService;
  private Binding<RouterService> routerService;
  private Binding<ItemsService> itemsService;
  private Binding<ContextService> contextService;
  private Binding<UsersService> usersService;
  private Binding<LruBitmapCache> imageCache;
  /**
   * Injects the fields declared on AbstractMainFragment. It is requested by that class's members
   * key, so it is never used to construct an instance.
   */
  private Binding<AbstractMainFragment> supertype;

  /**
   * Creates a binding for fields.
   */
  public DealListFragment$$InjectAdapter() {
    // Registers under both the provide key and the members key of DealListFragment, and not as a
    // singleton, so each call to get makes a fresh fragment.
    super("com.ixdelio.android.lib.DealListFragment", "members/com.ixdelio.android.lib.DealListFragment", false, DealListFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public final void attach(Linker linker) {
    // Each field binding is looked up with the fully qualified type name as its key.
    // DealListFragment is recorded as the class that requires it, and this adapter's class loader
    // is used for the lookup.
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.ixdelio.android.lib.services.PreferencesService", DealListFragment.class, getClass().getClassLoader());
    dataService = (Binding<DataService>) linker.requestBinding("com.ixdelio.android.lib.services.DataService", DealListFragment.class, getClass().getClassLoader());
    routerService = (Binding<RouterService>) linker.requestBinding("com.ixdelio.android.lib.services.RouterService", DealListFragment.class, getClass().getClassLoader());
    itemsService = (Binding<ItemsService>) linker.requestBinding("com.ixdelio.android.lib.dataloader.ItemsService", DealListFragment.class, getClass().getClassLoader());
    contextService = (Binding<ContextService>) linker.requestBinding("com.ixdelio.android.lib.dataloader.ContextService", DealListFragment.class, getClass().getClassLoader());
    usersService = (Binding<UsersService>) linker.requestBinding("com.ixdelio.android.lib.services.UsersService", DealListFragment.class, getClass().getClassLoader());
    imageCache = (Binding<LruBitmapCache>) linker.requestBinding("com.obvatia.android.dataloader.LruBitmapCache", DealListFragment.class, getClass().getClassLoader());
    supertype = (Binding<AbstractMainFragment>) linker.requestBinding("members/com.ixdelio.android.lib.AbstractMainFragment", DealListFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(preferencesService);
    injectMembersBindings.add(dataService);
    injectMembersBindings.add(routerService);
    injectMembersBindings.add(itemsService);
    injectMembersBindings.add(contextService);
    injectMembersBindings.add(usersService);
    injectMembersBindings.add(imageCache);
    injectMembersBindings.add(supertype);
  }

  @Override
  public final DealListFragment get() {
    // Uses the no-argument constructor and then fills the fields through injectMembers, so a
    // fragment from get receives exactly the same field assignments as one injected later.
    DealListFragment result = new DealListFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public final void injectMembers(DealListFragment object) {
    object.preferencesService = preferencesService.get();
    object.dataService = dataService.get();
    object.routerService = routerService.get();
    object.itemsService = itemsService.get();
    object.contextService = contextService.get();
    object.usersService = usersService.get();
    object.imageCache = imageCache.get();
    // The superclass fields are filled last, after this class's seven fields.
    supertype.injectMembers(object);
  }

}

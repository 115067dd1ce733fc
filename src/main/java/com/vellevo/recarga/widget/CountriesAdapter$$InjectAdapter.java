/*
 * Dagger binding that fills the three @Inject service fields of CountriesAdapter. The Linker first
 * calls attach, which requests a binding for each service by its class-name key plus a members
 * binding for RecyclerViewArrayAdapter. getDependencies then reports all four, and injectMembers
 * copies each service into the object before handing it to the superclass binding.
 */
package com.vellevo.recarga.widget;

import com.obvatia.android.widgets.RecyclerViewArrayAdapter;
import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.UserService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<CountriesAdapter>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 *
 * <ul>
 *     <li>Injecting the annotated fields.
 *     <li>Delegating to the superclass Binding.
 * </ul>
 *
 * The injectable fields of {@link CountriesAdapter} include:
 *
 * <ul>
 *     <li>{@code UserService userService}</li>
 *     <li>{@code PreferencesService preferencesService}</li>
 *     <li>{@code ContextService contextService}</li>
 * </ul>
 */
public final class CountriesAdapter$$InjectAdapter extends Binding<CountriesAdapter> {

  private Binding<UserService> userService;
  private Binding<PreferencesService> preferencesService;
  private Binding<ContextService> contextService;
  private Binding<RecyclerViewArrayAdapter> supertype;

  public CountriesAdapter$$InjectAdapter() {
    // A null provide key means this binding only injects members; the members key names the class,
    // and false marks it as not a singleton.
    super(null, "members/com.vellevo.recarga.widget.CountriesAdapter", false, CountriesAdapter.class);
  }

  @Override
  public void attach(Linker linker) {
    userService = (Binding<UserService>) linker.requestBinding("com.vellevo.recarga.services.UserService", CountriesAdapter.class, getClass().getClassLoader());
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.vellevo.recarga.services.PreferencesService", CountriesAdapter.class, getClass().getClassLoader());
    contextService = (Binding<ContextService>) linker.requestBinding("com.vellevo.recarga.services.ContextService", CountriesAdapter.class, getClass().getClassLoader());
    // The last two arguments allow the superclass to have no injectable members and mark the
    // binding as library-provided.
    supertype = (Binding<RecyclerViewArrayAdapter>) linker.requestBinding("members/com.obvatia.android.widgets.RecyclerViewArrayAdapter", CountriesAdapter.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four are added as members dependencies, since none are needed to construct the adapter.
    injectMembersBindings.add(userService);
    injectMembersBindings.add(preferencesService);
    injectMembersBindings.add(contextService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(CountriesAdapter object) {
    object.userService = userService.get();
    object.preferencesService = preferencesService.get();
    object.contextService = contextService.get();
    // Superclass members are injected after this class's own fields.
    supertype.injectMembers(object);
  }

}

/*
 * Supplies Dagger 1 with a way to build and fill a ProvidersFragment. attach requests bindings for
 * the context service, preferences service, Volley ImageLoader and events service, plus the
 * members binding of AbstractRecargaFragment. getDependencies lists all five for member injection,
 * and injectMembers writes each resolved instance into the fragment's fields before the supertype
 * binding fills inherited ones. attach has to run first, since the binding fields are null before
 * it.
 */
package com.vellevo.recarga.activity;

import com.android.volley.toolbox.ImageLoader;
import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.events.RecargaEventsService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injection adapter for {@link com.vellevo.recarga.activity.ProvidersFragment}. This
 * injects the members marked with {@link javax.inject.Inject}, including those inherited from
 * supertypes.
 */
public final class ProvidersFragment$$InjectAdapter extends Binding<ProvidersFragment> {
  private Binding<ContextService> contextService;
  private Binding<PreferencesService> preferencesService;
  private Binding<ImageLoader> imageLoader;
  private Binding<RecargaEventsService> eventsService;
  private Binding<AbstractRecargaFragment> supertype;

  public ProvidersFragment$$InjectAdapter() {
    // Not a singleton binding, so each get returns a new fragment. The members/ key is the one
    // used to inject an existing instance.
    super("com.vellevo.recarga.activity.ProvidersFragment", "members/com.vellevo.recarga.activity.ProvidersFragment", false, ProvidersFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    contextService = (Binding<ContextService>)linker.requestBinding("com.vellevo.recarga.services.ContextService", ProvidersFragment.class, getClass().getClassLoader());
    preferencesService = (Binding<PreferencesService>)linker.requestBinding("com.vellevo.recarga.services.PreferencesService", ProvidersFragment.class, getClass().getClassLoader());
    // ImageLoader is looked up by its Volley class name like the app services, so the graph must
    // bind it under that key.
    imageLoader = (Binding<ImageLoader>)linker.requestBinding("com.android.volley.toolbox.ImageLoader", ProvidersFragment.class, getClass().getClassLoader());
    eventsService = (Binding<RecargaEventsService>)linker.requestBinding("com.vellevo.recarga.services.events.RecargaEventsService", ProvidersFragment.class, getClass().getClassLoader());
    // The library flag with mustHaveInjections false lets linking succeed even if the supertype
    // has nothing to inject itself.
    supertype = (Binding<AbstractRecargaFragment>)linker.requestBinding("members/com.vellevo.recarga.activity.AbstractRecargaFragment", ProvidersFragment.class, getClass().getClassLoader(), /* mustHaveInjections */ false, /* library */ true);
  }

  /**
   * Used internally to retrieve bindings/providers for this type's dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The provision set stays empty because construction needs no arguments.
    injectMembersBindings.add(contextService);
    injectMembersBindings.add(preferencesService);
    injectMembersBindings.add(imageLoader);
    injectMembersBindings.add(eventsService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ProvidersFragment get() {
    ProvidersFragment result = new ProvidersFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ProvidersFragment object) {
    // The writes reach protected fields (contextService, preferencesService) and package-private
    // ones (imageLoader, eventsService), which works because this class is in the same package.
    object.contextService = contextService.get();
    object.preferencesService = preferencesService.get();
    object.imageLoader = imageLoader.get();
    object.eventsService = eventsService.get();
    // Called last, so inherited fields are set after the subclass's own.
    supertype.injectMembers(object);
  }

}

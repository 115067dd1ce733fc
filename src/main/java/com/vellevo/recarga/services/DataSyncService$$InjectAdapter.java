/*
 * Dagger binding that builds DataSyncService and fills its three injected fields: cache manager,
 * context service and preferences service. attach looks up the binding for each field by its type
 * key through the Linker, and getDependencies reports those bindings so the graph can check and
 * link them. get creates the service with its no-argument constructor and then calls
 * injectMembers. attach must run before get or injectMembers, because the field bindings stay null
 * until it has run.
 */
package com.vellevo.recarga.services;

import com.vellevo.recarga.cache.CacheManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DataSyncService$$InjectAdapter extends Binding<DataSyncService> {
  private Binding<CacheManager> cacheManager;
  private Binding<ContextService> contextService;
  private Binding<PreferencesService> preferencesService;

  public DataSyncService$$InjectAdapter() {
    // The arguments are the provide key, the members-injection key, false for not a singleton, and
    // the class that requires the bindings.
    super("com.vellevo.recarga.services.DataSyncService", "members/com.vellevo.recarga.services.DataSyncService", false, DataSyncService.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each lookup passes DataSyncService.class as the requester and uses this adapter's class
    // loader to find the binding for the key.
    cacheManager = (Binding<CacheManager>) linker.requestBinding("com.vellevo.recarga.cache.CacheManager", DataSyncService.class, getClass().getClassLoader());
    contextService = (Binding<ContextService>) linker.requestBinding("com.vellevo.recarga.services.ContextService", DataSyncService.class, getClass().getClassLoader());
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.vellevo.recarga.services.PreferencesService", DataSyncService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three bindings go into the members set, because DataSyncService receives them through
    // fields and not through its constructor.
    injectMembersBindings.add(cacheManager);
    injectMembersBindings.add(contextService);
    injectMembersBindings.add(preferencesService);
  }

  @Override
  public DataSyncService get() {
    // The no-argument constructor is used, and then the fields are set, so a caller of get always
    // receives a fully injected instance.
    DataSyncService result = new DataSyncService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DataSyncService object) {
    object.cacheManager = cacheManager.get();
    object.contextService = contextService.get();
    object.preferencesService = preferencesService.get();
  }

}

/*
 * Members-only Dagger binding for GeoLocationService: its provide key is null and it does not
 * override get, so it cannot construct the service. It only injects the permissions service into
 * an instance that already exists, after attach has resolved that binding.
 */
package com.vellevo.recarga.services;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class GeoLocationService$$InjectAdapter extends Binding<GeoLocationService>  {
  private Binding<PermissionsService> permissionsService;

  public GeoLocationService$$InjectAdapter() {
    super(null, "members/com.vellevo.recarga.services.GeoLocationService", false, GeoLocationService.class);
  }

  @Override
  public void attach(Linker linker) {
    permissionsService = (Binding<PermissionsService>) linker.requestBinding("com.vellevo.recarga.services.PermissionsService", GeoLocationService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(permissionsService);
  }

  @Override
  public void injectMembers(GeoLocationService object) {
    object.permissionsService = permissionsService.get();
  }
}

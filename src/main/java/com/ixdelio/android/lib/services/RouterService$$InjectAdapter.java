/*
 * Dagger runtime binding that fills the injected fields of RouterService. attach looks up one
 * binding per dependency through the Linker, using the dependency's fully qualified type name as
 * the key. getDependencies reports those bindings so the graph can link and check them.
 * injectMembers copies each binding's instance into the matching field. attach must run before the
 * other two methods, because until then every binding field here is null.
 */
package com.ixdelio.android.lib.services;

import com.vellevo.payments.android.service.CardsService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger binding that injects the members of {@link RouterService}.
 */
public final class RouterService$$InjectAdapter extends Binding<RouterService>  {
	private Binding<PreferencesService> preferencesService;
	private Binding<AuthenticationService> authenticationService;
	private Binding<ApiRouter> uriMatcher;
	private Binding<TrackingService> trackingService;
	private Binding<OrdersService> ordersService;
	private Binding<CardsService> cardsService;
	private Binding<DataService> dataService;
	
    /**
     * The null provide key means this binding can only inject members and never construct a
     * RouterService. The false argument marks it as not a singleton. The last argument records
     * RouterService as the class that requires it.
     */
    public RouterService$$InjectAdapter() {
      super(null, "members/com.ixdelio.android.lib.services.RouterService", false, RouterService.class);
    }

    /**
     * Used internally to link bindings/provides together.
     */
    @Override public void attach(Linker linker) {
      // Each request names the wanted type by its fully qualified name, with RouterService
      // recorded as the requester and this adapter's class loader used for lookup. The unchecked
      // casts rely on each key naming the same type as the field it fills.
      preferencesService = (Binding<PreferencesService>) linker.requestBinding(
          "com.ixdelio.android.lib.services.PreferencesService", RouterService.class, getClass().getClassLoader());
      authenticationService = (Binding<AuthenticationService>) linker.requestBinding("com.ixdelio.android.lib.services.AuthenticationService", RouterService.class, getClass().getClassLoader());
      // The ApiRouter binding is stored under the name uriMatcher so that it lines up with the
      // RouterService field it fills.
      uriMatcher = (Binding<ApiRouter>) linker.requestBinding("com.ixdelio.android.lib.services.ApiRouter", RouterService.class, getClass().getClassLoader());
      trackingService = (Binding<TrackingService>) linker.requestBinding("com.ixdelio.android.lib.services.TrackingService", RouterService.class, getClass().getClassLoader());
      ordersService = (Binding<OrdersService>) linker.requestBinding("com.ixdelio.android.lib.services.OrdersService", RouterService.class, getClass().getClassLoader());
      cardsService = (Binding<CardsService>) linker.requestBinding("com.vellevo.payments.android.service.CardsService", RouterService.class, getClass().getClassLoader());
      dataService = (Binding<DataService>) linker.requestBinding("com.ixdelio.android.lib.services.DataService", RouterService.class, getClass().getClassLoader());
    }
    
    /**
     * Used internally to obtain dependency information.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // All seven bindings go into the members-injection set and none into getBindings, because
      // this binding fills fields and takes no constructor arguments.
      injectMembersBindings.add(preferencesService);
      injectMembersBindings.add(authenticationService);
      injectMembersBindings.add(uriMatcher);
      injectMembersBindings.add(trackingService);
      injectMembersBindings.add(ordersService);
      injectMembersBindings.add(cardsService);
      injectMembersBindings.add(dataService);
    }

    /**
     * Injects the service fields of {@link RouterService}.
     */
    @Override public void injectMembers(RouterService object) {
      // Each get() asks the linked binding for an instance at injection time. Whether that
      // instance is shared or new depends on how that dependency was bound.
      object.preferencesService = preferencesService.get();
      object.authenticationService = authenticationService.get();
      object.uriMatcher = uriMatcher.get();
      object.trackingService = trackingService.get();
      object.ordersService = ordersService.get();
      object.cardsService = cardsService.get();
      object.dataService = dataService.get();
    }
  }

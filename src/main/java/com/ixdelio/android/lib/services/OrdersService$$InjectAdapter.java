/*
 * Creates OrdersService instances for Dagger 1 and completes their field injection. attach looks
 * up a binding for each constructor parameter, for the CardsService field and for the
 * AbstractSecureService members. getDependencies hands the first group to the linker as
 * construction needs and the other two as member-injection needs. get then calls the constructor
 * with the six resolved values and immediately runs injectMembers, so no caller of get sees an
 * instance whose cardsService is still null.
 */
package com.ixdelio.android.lib.services;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.obvatia.android.activities.UiLifecycleHelper;
import com.obvatia.android.cache.CachedRequestService;
import com.vellevo.payments.android.service.CardsService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding representing an object's inject method and its hierarchy of
 * dependencies. Used to inject fields and methods.
 */
public final class OrdersService$$InjectAdapter
	extends Binding<OrdersService>
{
	/**
	 * One binding per constructor parameter, matching the constructor's order.
	 */
	private Binding<Context> parameter_context;
	private Binding<RequestQueue> parameter_requestQueue;
	private Binding<CachedRequestService> parameter_cachedRequestService;
	private Binding<TrackingService> parameter_trackingService;
	private Binding<PreferencesService> parameter_preferencesService;
	private Binding<UiLifecycleHelper> parameter_loadingIndicator;
	/**
	 * Source of the CardsService that pay later uses to store a security code.
	 */
	private Binding<CardsService> field_cardsService;
	/**
	 * Injects only the superclass's members; AbstractSecureService is not built through it.
	 */
	private Binding<AbstractSecureService> supertype;

	public OrdersService$$InjectAdapter()
	{
		// Registers both the provider key and the members key for OrdersService; the true flag
		// makes this binding a singleton.
		super("com.ixdelio.android.lib.services.OrdersService", "members/com.ixdelio.android.lib.services.OrdersService", true, OrdersService.class);
	}

	/**
	 * Used internally to link bindings/providers together
	 */
	@Override
	@SuppressWarnings("unchecked")
	public final void attach(Linker linker)
	{
		parameter_context = (Binding<Context>) linker.requestBinding("android.content.Context", OrdersService.class, getClass().getClassLoader());
		parameter_requestQueue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", OrdersService.class, getClass().getClassLoader());
		parameter_cachedRequestService = (Binding<CachedRequestService>) linker.requestBinding("com.obvatia.android.cache.CachedRequestService", OrdersService.class, getClass().getClassLoader());
		parameter_trackingService = (Binding<TrackingService>) linker.requestBinding("com.ixdelio.android.lib.services.TrackingService", OrdersService.class, getClass().getClassLoader());
		parameter_preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.ixdelio.android.lib.services.PreferencesService", OrdersService.class, getClass().getClassLoader());
		parameter_loadingIndicator = (Binding<UiLifecycleHelper>) linker.requestBinding("com.obvatia.android.activities.UiLifecycleHelper", OrdersService.class, getClass().getClassLoader());
		// Attached like the parameters, but read only in injectMembers.
		field_cardsService = (Binding<CardsService>) linker.requestBinding("com.vellevo.payments.android.service.CardsService", OrdersService.class, getClass().getClassLoader());
		// The members/ key targets the superclass's injectable fields rather than a provider of
		// AbstractSecureService.
		supertype = (Binding<AbstractSecureService>) linker.requestBinding("members/com.ixdelio.android.lib.services.AbstractSecureService", OrdersService.class, getClass().getClassLoader(), false, true);
	}

	/**
	 * Used internally obtain dependencies.
	 */
	@Override
	public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		// These six must be resolved before get can call the constructor.
		getBindings.add(parameter_context);
		getBindings.add(parameter_requestQueue);
		getBindings.add(parameter_cachedRequestService);
		getBindings.add(parameter_trackingService);
		getBindings.add(parameter_preferencesService);
		getBindings.add(parameter_loadingIndicator);
		// Needed only after construction, when injectMembers runs.
		injectMembersBindings.add(field_cardsService);
		injectMembersBindings.add(supertype);
	}

	/**
	 * Returns the fully provisioned instance satisfying the contract for {@code Provider<OrdersService>}.
	 */
	@Override
	public final OrdersService get()
	{
		// Construction and member injection happen together here; an OrdersService created outside
		// get would need injectMembers called separately.
		OrdersService result = new OrdersService(parameter_context.get(), parameter_requestQueue.get(), parameter_cachedRequestService.get(), parameter_trackingService.get(), parameter_preferencesService.get(), parameter_loadingIndicator.get());
		injectMembers(result);
		return result;
	}

	/**
	 * Injects any {@code @Inject} annotated fields in the given instance,
	 * satisfying the contract for {@code Provider<OrdersService>}.
	 */
	@Override
	public final void injectMembers(OrdersService object)
	{
		// Sets the class's own field first, then delegates so the superclass fields are filled
		// too.
		object.cardsService = field_cardsService.get();
		supertype.injectMembers(object);
	}

}

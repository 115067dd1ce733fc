/*
 * Builds LocationService instances for the Dagger 1 object graph and fills their injected fields.
 * attach resolves one binding per dependency, getDependencies reports them to the linker, and get
 * calls the six-argument constructor and then injectMembers. injectMembers sets the
 * preferencesService field and hands the rest to the AbstractService members binding. attach has
 * to run before get or injectMembers, because every binding field stays null until then.
 */
package com.ixdelio.android.lib.services;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.obvatia.android.activities.UiLifecycleHelper;
import com.obvatia.android.cache.CachedRequestService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding representing an object's inject method and its hierarchy of
 * dependencies. Used to inject fields and methods.
 */
public final class LocationService$$InjectAdapter
	extends Binding<LocationService>
{
	/**
	 * Bindings for the six constructor arguments, filled in attach and read in get in the same
	 * order as the constructor's parameters.
	 */
	private Binding<Context> parameter_context;
	private Binding<RequestQueue> parameter_requestQueue;
	private Binding<CachedRequestService> parameter_cachedRequestService;
	private Binding<TrackingService> parameter_trackingService;
	private Binding<PreferencesService> parameter_preferencesService;
	private Binding<UiLifecycleHelper> parameter_loadingIndicator;
	/**
	 * Requests the same PreferencesService key as parameter_preferencesService, but feeds the
	 * LocationService field rather than the constructor.
	 */
	private Binding<PreferencesService> field_preferencesService;
	/**
	 * Members binding of the superclass, used only to inject AbstractService's own fields; it
	 * never constructs anything.
	 */
	private Binding<AbstractService> supertype;

	public LocationService$$InjectAdapter()
	{
		// The first two keys name the provided type and its members-only form; true marks the
		// binding as a singleton, in line with the class's Singleton annotation.
		super("com.ixdelio.android.lib.services.LocationService", "members/com.ixdelio.android.lib.services.LocationService", true, LocationService.class);
	}

	/**
	 * Used internally to link bindings/providers together
	 */
	@Override
	@SuppressWarnings("unchecked")
	public final void attach(Linker linker)
	{
		parameter_context = (Binding<Context>) linker.requestBinding("android.content.Context", LocationService.class, getClass().getClassLoader());
		parameter_requestQueue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", LocationService.class, getClass().getClassLoader());
		parameter_cachedRequestService = (Binding<CachedRequestService>) linker.requestBinding("com.obvatia.android.cache.CachedRequestService", LocationService.class, getClass().getClassLoader());
		parameter_trackingService = (Binding<TrackingService>) linker.requestBinding("com.ixdelio.android.lib.services.TrackingService", LocationService.class, getClass().getClassLoader());
		parameter_preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.ixdelio.android.lib.services.PreferencesService", LocationService.class, getClass().getClassLoader());
		parameter_loadingIndicator = (Binding<UiLifecycleHelper>) linker.requestBinding("com.obvatia.android.activities.UiLifecycleHelper", LocationService.class, getClass().getClassLoader());
		field_preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.ixdelio.android.lib.services.PreferencesService", LocationService.class, getClass().getClassLoader());
		// The members/ prefix asks for field injection of AbstractService rather than a provider
		// of it.
		supertype = (Binding<AbstractService>) linker.requestBinding("members/com.ixdelio.android.lib.services.AbstractService", LocationService.class, getClass().getClassLoader(), false, true);
	}

	/**
	 * Used internally obtain dependencies.
	 */
	@Override
	public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		// Constructor arguments go into getBindings because get needs them to build the object.
		getBindings.add(parameter_context);
		getBindings.add(parameter_requestQueue);
		getBindings.add(parameter_cachedRequestService);
		getBindings.add(parameter_trackingService);
		getBindings.add(parameter_preferencesService);
		getBindings.add(parameter_loadingIndicator);
		// Field and superclass bindings go into injectMembersBindings, since they are needed only
		// once an instance exists.
		injectMembersBindings.add(field_preferencesService);
		injectMembersBindings.add(supertype);
	}

	/**
	 * Returns the fully provisioned instance satisfying the contract for {@code Provider<LocationService>}.
	 */
	@Override
	public final LocationService get()
	{
		// The constructor leaves the subclass's preferencesService field unset, and getCountryCode
		// and getLocationAddress both read it, so injectMembers must run before the instance is
		// handed out.
		LocationService result = new LocationService(parameter_context.get(), parameter_requestQueue.get(), parameter_cachedRequestService.get(), parameter_trackingService.get(), parameter_preferencesService.get(), parameter_loadingIndicator.get());
		injectMembers(result);
		return result;
	}

	/**
	 * Injects any {@code @Inject} annotated fields in the given instance,
	 * satisfying the contract for {@code Provider<LocationService>}.
	 */
	@Override
	public final void injectMembers(LocationService object)
	{
		// The subclass field is set before the superclass members, so both levels are populated by
		// the time get returns.
		object.preferencesService = field_preferencesService.get();
		supertype.injectMembers(object);
	}

}

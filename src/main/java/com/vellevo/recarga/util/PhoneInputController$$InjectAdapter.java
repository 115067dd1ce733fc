/*
 * Dagger 1 binding that builds a PhoneInputController and fills its five @Inject fields. attach
 * asks the linker for one binding per service type, keyed by its class name. getDependencies
 * reports those bindings as member-injection dependencies. get builds an instance with the no-arg
 * constructor and passes it to injectMembers, which assigns each field from its binding. attach
 * must run before get or injectMembers, because until then every binding field is null.
 */
package com.vellevo.recarga.util;

import com.vellevo.recarga.services.ContextService;
import com.vellevo.recarga.services.ErrorService;
import com.vellevo.recarga.services.PhoneNumberService;
import com.vellevo.recarga.services.PreferencesService;
import com.vellevo.recarga.services.TrackingService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code PhoneInputController}'s members.
 */
public final class PhoneInputController$$InjectAdapter extends Binding<PhoneInputController> {
	private Binding<TrackingService> trackingService;
	private Binding<ContextService> contextService;
	private Binding<ErrorService> errorService;
	private Binding<PhoneNumberService> phoneNumberService;
	private Binding<PreferencesService> preferencesService;

	public PhoneInputController$$InjectAdapter() {
		// The arguments are the provide key, the members key, false for not a singleton so every
		// get builds a new instance, and the class that needs the binding.
		super("com.vellevo.recarga.util.PhoneInputController", "members/com.vellevo.recarga.util.PhoneInputController", false,
			PhoneInputController.class);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public final void attach(Linker linker) {
		// The requesting class is named so the linker can report which type needed a missing
		// binding; the class loader is used to look up the service bindings.
		trackingService = (Binding<TrackingService>) linker.requestBinding("com.vellevo.recarga.services.TrackingService", PhoneInputController.class, getClass().getClassLoader());
		contextService = (Binding<ContextService>) linker.requestBinding("com.vellevo.recarga.services.ContextService", PhoneInputController.class, getClass().getClassLoader());
		errorService = (Binding<ErrorService>) linker.requestBinding("com.vellevo.recarga.services.ErrorService", PhoneInputController.class, getClass().getClassLoader());
		phoneNumberService = (Binding<PhoneNumberService>) linker.requestBinding("com.vellevo.recarga.services.PhoneNumberService", PhoneInputController.class, getClass().getClassLoader());
		preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.vellevo.recarga.services.PreferencesService", PhoneInputController.class, getClass().getClassLoader());
	}
	
	@Override
	public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Every dependency is a field, so each goes into the members set and none into
		// getBindings, which holds constructor dependencies.
		injectMembersBindings.add(trackingService);
		injectMembersBindings.add(contextService);
		injectMembersBindings.add(errorService);
		injectMembersBindings.add(phoneNumberService);
		injectMembersBindings.add(preferencesService);
	}
	
	@Override
	public final PhoneInputController get() {
		// Needs PhoneInputController to have an accessible no-arg constructor.
		PhoneInputController result = new PhoneInputController();
		injectMembers(result);
		return result;
	}

	@Override
	public final void injectMembers(PhoneInputController object) {
		// The fields are assigned directly, so they must not be private.
		object.trackingService = trackingService.get();
		object.contextService = contextService.get();
		object.errorService = errorService.get();
		object.phoneNumberService = phoneNumberService.get();
		object.preferencesService = preferencesService.get();
	}
}

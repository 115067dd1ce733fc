package com.vellevo.recarga.activity;

import com.vellevo.recarga.services.ContextService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class WebViewActivity$$InjectAdapter extends Binding<WebViewActivity>{
	private Binding<ContextService> contextService;
	
	private Binding<AbstractActivity> supertype;
	/**
	 * Creates a new injection adapter for {@link WebViewActivity}, and makes
	 * sure all of its dependencies are properly resolved.
	 */
	public WebViewActivity$$InjectAdapter() {
		super("com.vellevo.recarga.activity.WebViewActivity",
			"members/com.vellevo.recarga.activity.WebViewActivity", 
				false, WebViewActivity.class);
	}

	/**
	 * Used internally to link bindings/providers together.
	 */
	@Override
	public final void attach(Linker linker) {
		// injected fields...
		contextService = (Binding<ContextService>) linker.requestBinding(
			"com.vellevo.recarga.services.ContextService",
			WebViewActivity.class, getClass().getClassLoader());
		
		// fields of the super type...
		supertype = (Binding<AbstractActivity>) linker.requestBinding(
				"members/com.vellevo.recarga.activity.AbstractActivity", WebViewActivity.class,
				getClass().getClassLoader(), false, true);
	}

	/**
	 * Returns the set of injectable and {@code Provider} dependencies
	 * for this binding.
	 */
	@Override
	public final void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(contextService);

		injectMembersBindings.add(supertype);		
	}

	/**
	 * Returns the fully injected instance.
	 */
	@Override
	public final WebViewActivity get() {
		WebViewActivity result = new WebViewActivity();
		injectMembers(result);
		return result;
	}

	/**
	 * Injects any {@code @Inject} annotated fields in the given instance
	 * and all its supertypes.
	 */
	@Override
	public final void injectMembers(WebViewActivity object) {
		// injected fields...
		object.contextService = contextService.get();
		// fields of the super type...
		supertype.injectMembers(object);		
	}
}

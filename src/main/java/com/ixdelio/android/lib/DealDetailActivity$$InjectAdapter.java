/*
 * Creates and fills DealDetailActivity instances for the dependency graph. attach looks up one
 * binding per injected service, plus a members-only binding for AbstractActivity, and keeps them
 * in fields. getDependencies reports those bindings to the graph. get builds an activity with the
 * no-argument constructor, and injectMembers copies each service into it. attach must run first,
 * because the binding fields stay null until it does.
 */
package com.ixdelio.android.lib;

import com.android.volley.toolbox.ImageLoader;
import com.ixdelio.android.lib.dataloader.ContextService;
import com.ixdelio.android.lib.dataloader.ItemsService;
import com.ixdelio.android.lib.services.AuthenticationService;
import com.ixdelio.android.lib.services.PreferencesService;
import com.ixdelio.android.lib.services.RouterService;
import com.ixdelio.android.lib.services.ShoppingSession;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A class for Dagger to instantiate and inject DealDetailActivity.
 */
public final class DealDetailActivity$$InjectAdapter extends Binding<DealDetailActivity> {
    private Binding<AuthenticationService> authenticationService;
    private Binding<PreferencesService> preferencesService;
    private Binding<ImageLoader> imageLoader;
    private Binding<RouterService> routerService;
    private Binding<ContextService> contextService;
    private Binding<ItemsService> itemsService;
    private Binding<ShoppingSession> shoppingSession;
    /**
     * Binding for AbstractActivity's own injected fields. Without it, inherited services would
     * never be set.
     */
    private Binding<AbstractActivity> supertype;

    public DealDetailActivity$$InjectAdapter() {
        // The first key is used to provide whole instances. The "members/" key is used only to
        // inject fields into an object that already exists.
        super("com.ixdelio.android.lib.DealDetailActivity", "members/com.ixdelio.android.lib.DealDetailActivity", false, DealDetailActivity.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        authenticationService = (Binding<AuthenticationService>) linker.requestBinding("com.ixdelio.android.lib.services.AuthenticationService", DealDetailActivity.class, getClass().getClassLoader());
        preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.ixdelio.android.lib.services.PreferencesService", DealDetailActivity.class, getClass().getClassLoader());
        imageLoader = (Binding<ImageLoader>) linker.requestBinding("com.android.volley.toolbox.ImageLoader", DealDetailActivity.class, getClass().getClassLoader());
        routerService = (Binding<RouterService>) linker.requestBinding("com.ixdelio.android.lib.services.RouterService", DealDetailActivity.class, getClass().getClassLoader());
        contextService = (Binding<ContextService>) linker.requestBinding("com.ixdelio.android.lib.dataloader.ContextService", DealDetailActivity.class, getClass().getClassLoader());
        itemsService = (Binding<ItemsService>) linker.requestBinding("com.ixdelio.android.lib.dataloader.ItemsService", DealDetailActivity.class, getClass().getClassLoader());
        shoppingSession = (Binding<ShoppingSession>) linker.requestBinding("com.ixdelio.android.lib.services.ShoppingSession", DealDetailActivity.class, getClass().getClassLoader());
        // This request uses the members key. It asks only for AbstractActivity's field injection,
        // not for a way to construct one.
        supertype = (Binding<AbstractActivity>) linker.requestBinding("members/com.ixdelio.android.lib.AbstractActivity", DealDetailActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
        // Every binding goes to injectBindings and none to getBindings. The constructor takes no
        // arguments, so only field injection needs them.
        injectBindings.add(authenticationService);
        injectBindings.add(preferencesService);
        injectBindings.add(imageLoader);
        injectBindings.add(routerService);
        injectBindings.add(contextService);
        injectBindings.add(itemsService);
        injectBindings.add(shoppingSession);
        injectBindings.add(supertype);
   }

    @Override
    public DealDetailActivity get() {
        DealDetailActivity result = new DealDetailActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(DealDetailActivity object) {
        // The subclass fields are assigned first. The supertype call at the end then fills the
        // fields AbstractActivity declares.
        object.authenticationService = authenticationService.get();
        object.preferencesService = preferencesService.get();
        object.imageLoader = imageLoader.get();
        object.routerService = routerService.get();
        object.contextService = contextService.get();
        object.itemsService = itemsService.get();
        object.shoppingSession = shoppingSession.get();
        supertype.injectMembers(object);
    }
}

package com.ixdelio.android.lib.dataloader;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.ixdelio.android.lib.services.ApiRouter;
import com.ixdelio.android.lib.services.PreferencesService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding} implementation which satisfies the requirements of injecting
 * {@link VolleyChannelsProvider}.
 */
public final class VolleyChannelsProvider$$InjectAdapter extends Binding<VolleyChannelsProvider>
    {
  /**
   * These are set in attach() and stay null until the linker has run.
   */
  private Binding<ApiRouter> router;
  private Binding<RequestQueue> requestQueue;
  private Binding<Context> context;
  private Binding<PreferencesService> preferencesService;

  public VolleyChannelsProvider$$InjectAdapter() {
    // Arguments are the provide key, the members key, false so get() builds a new instance each
    // time, and the requiring class.
    super("com.ixdelio.android.lib.dataloader.VolleyChannelsProvider", "members/com.ixdelio.android.lib.dataloader.VolleyChannelsProvider", false, VolleyChannelsProvider.class);
  }

  /**
   * {@inheritDoc}
   *
   * <p>Creates bindings to each of the dependencies of a
   * {@link VolleyChannelsProvider} parameter.
   */
  @SuppressWarnings("unchecked") // The linker sets types dynamically
  @Override public final void attach(final Linker linker) {
    // Keys are fully qualified class names. They must match the keys the modules bind, or linking
    // fails.
    router = (Binding<ApiRouter>) linker.requestBinding("com.ixdelio.android.lib.services.ApiRouter", VolleyChannelsProvider.class, getClass().getClassLoader());
    requestQueue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", VolleyChannelsProvider.class, getClass().getClassLoader());
    context = (Binding<Context>) linker.requestBinding("android.content.Context", VolleyChannelsProvider.class, getClass().getClassLoader());
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.ixdelio.android.lib.services.PreferencesService", VolleyChannelsProvider.class, getClass().getClassLoader());
  }

  /**
   * {@inheritDoc}
   *
   * <p>Adds each of objects which must be injected for a
   * bound {@link VolleyChannelsProvider}.
   *
   * @param injectionBindings A mutable set to which {@code this} will
   *     add all of the bindings for which it is a linkage leader.
   * @param ignoredDependencies unused
   */
  @Override public final void getDependencies(final Set<Binding<?>> injectionBindings, final Set<Binding<?>> ignoredDependencies) {
    injectionBindings.add(router);
    injectionBindings.add(requestQueue);
    injectionBindings.add(context);
    injectionBindings.add(preferencesService);
  }

  /**
   * {@inheritDoc}
   *
   * @return An instance of {@link VolleyChannelsProvider}
   * configured with this {@code Binding}'s injected dependencies.
   */
  @Override public final VolleyChannelsProvider get() {
    // Argument order must match the @Inject constructor: router, queue, context, preferences.
    VolleyChannelsProvider result = new VolleyChannelsProvider(
        router.get(),
        requestQueue.get(),
        context.get(),
        preferencesService.get()
    );
    
    return result;
  }

}

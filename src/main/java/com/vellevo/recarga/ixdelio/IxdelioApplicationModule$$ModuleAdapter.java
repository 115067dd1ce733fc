/*
 * Registers every provider method of IxdelioApplicationModule with Dagger's object graph, each
 * under a string key and each wrapped in a small ProvidesBinding subclass that shares the one
 * module instance given to getBindings. When the graph links, an adapter's attach asks the Linker
 * for the keys its method takes, getDependencies reports those bindings for validation, and get
 * pulls their values and calls the module method. attach must therefore run before get, because
 * the dependency fields stay null until then. Several keys resolve through one another, so a
 * single object can be reached under more than one type.
 */
package com.vellevo.recarga.ixdelio;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.ixdelio.android.lib.ApplicationModule;
import com.ixdelio.android.lib.dataloader.ContextService;
import com.ixdelio.android.lib.services.TrackingService;
import com.ixdelio.android.lib.services.UsersService;
import com.obvatia.android.activities.UiLifecycleHelper;
import com.obvatia.android.cache.CachedRequestService;
import com.obvatia.android.facebook.FacebookHelper;
import com.obvatia.android.services.RequestHeadersInjector;
import com.vellevo.payments.android.service.CardsService;
import com.vellevo.payments.android.util.CardValidator;
import com.vellevo.recarga.services.AuthenticationService;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import org.jdeferred.android.AndroidDeferredManager;

/**
 * A manifest of {@code @Provides} methods for IxdelioApplicationModule.
 */
public final class IxdelioApplicationModule$$ModuleAdapter extends ModuleAdapter<IxdelioApplicationModule> {
  /**
   * Members-injection keys, formed by the "members/" prefix and a class name, for the classes
   * whose fields this module may inject; they mirror the injects list on the module annotation.
   */
  private static final String[] INJECTS = {
      "members/com.vellevo.recarga.RecargaApplication$IxdelioHolder",
      "members/com.vellevo.recarga.ixdelio.RouterService",
      "members/com.ixdelio.android.lib.ReceiptActivity",
  };
  /**
   * Empty, so the module asks for no static field injection.
   */
  private static final Class<?>[] STATIC_INJECTIONS = {
  };
  /**
   * Including ApplicationModule puts its bindings into the same graph; with overrides set in the
   * constructor, a key bound here wins over the same key from that module.
   */
  private static final Class<?>[] INCLUDES = {
      ApplicationModule.class,
  };

  public IxdelioApplicationModule$$ModuleAdapter() {
    // The flags mean: bindings here override included ones, every key these methods need must
    // resolve inside the graph (complete), and library false lets Dagger report bindings that
    // nothing uses.
    super(IxdelioApplicationModule.class, INJECTS, STATIC_INJECTIONS,
        true /*overrides*/,
        INCLUDES, true /*complete*/, false/*library*/);
  }

  @Override
  public final void getBindings(BindingsGroup map, IxdelioApplicationModule module) {
    // Keys are fully qualified type names held as plain strings, so types with the same simple
    // name in different packages are separate keys, as the TrackingService, PreferencesService,
    // UserService and RouterService pairs show.
    map.contributeProvidesBinding("android.content.Context", new ProvideApplicationContextProvidesAdapter(module));
    map.contributeProvidesBinding("com.ixdelio.android.lib.services.RouterService", new ProvidesRouterServiceProvidesAdapter(module));
    map.contributeProvidesBinding("com.obvatia.android.facebook.FacebookHelper", new ProvidesFacebookHelperProvidesAdapter(module));
    map.contributeProvidesBinding("com.ixdelio.android.lib.services.UsersService", new ProvidesUsersServiceProvidesAdapter(module));
    // Two TrackingService keys: the obvatia one is served by an adapter that needs the library
    // key, and the library key by the second adapter, which builds the object from the Context.
    map.contributeProvidesBinding("com.obvatia.android.services.TrackingService", new ProvidesTrackingServiceProvidesAdapter(module));
    map.contributeProvidesBinding("com.ixdelio.android.lib.services.TrackingService", new ProvidesTrackingServiceProvidesAdapter2(module));
    // These two keys chain down to com.vellevo.recarga.ixdelio.PreferencesService. With complete
    // set, that key has to resolve in this graph.
    map.contributeProvidesBinding("com.obvatia.android.services.PreferencesService", new ProvidesPreferencesServiceProvidesAdapter(module));
    map.contributeProvidesBinding("com.ixdelio.android.lib.services.PreferencesService", new ProvidesPreferencesServiceProvidesAdapter2(module));
    map.contributeProvidesBinding("com.vellevo.recarga.services.PreferencesService", new ProvidesPreferenceServiceProvidesAdapter(module));
    map.contributeProvidesBinding("com.vellevo.recarga.services.AuthenticationService", new ProvidesAuthenticationServiceProvidesAdapter(module));
    map.contributeProvidesBinding("com.vellevo.recarga.services.UserService", new ProvidesUserServiceProvidesAdapter(module));
    map.contributeProvidesBinding("com.vellevo.recarga.services.RouterService", new ProvideRecargaRouterServiceProvidesAdapter(module));
    // The CardsService key is served by the adapter named ProvidesLocationService, which needs the
    // com.vellevo.recarga.services.UserService key bound just above.
    map.contributeProvidesBinding("com.vellevo.payments.android.service.CardsService", new ProvidesLocationServiceProvidesAdapter(module));
    map.contributeProvidesBinding("com.obvatia.android.services.RequestHeadersInjector", new ProvideRequestHeaderInjectorProvidesAdapter(module));
    map.contributeProvidesBinding("com.obvatia.android.cache.CachedRequestService", new ProvidesCachedRequestServiceProvidesAdapter(module));
    map.contributeProvidesBinding("com.vellevo.payments.android.util.CardValidator", new ProvideCardValidatorProvidesAdapter(module));
    map.contributeProvidesBinding("org.jdeferred.android.AndroidDeferredManager", new ProvideAndroidDeferredManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.android.volley.RequestQueue", new ProvideRequestQueueProvidesAdapter(module));
    map.contributeProvidesBinding("com.obvatia.android.activities.UiLifecycleHelper", new ProvideUiLifecycleHelperProvidesAdapter(module));
    map.contributeProvidesBinding("com.ixdelio.android.lib.dataloader.ContextService", new ProvideContextServiceProvidesAdapter(module));
  }

  /**
   * Provides Android context.
   */
  public static final class ProvideApplicationContextProvidesAdapter extends ProvidesBinding<Context> {
    private final IxdelioApplicationModule module;

    public ProvideApplicationContextProvidesAdapter(IxdelioApplicationModule module) {
      // The arguments are the key, the singleton flag, the module class and the provider method
      // name; with singleton true the graph calls the method once and reuses the result.
      super("android.content.Context", true, "com.vellevo.recarga.ixdelio.IxdelioApplicationModule", "provideApplicationContext");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final Context get() {
      // There is no attach or getDependencies override, so this binding needs no other key and
      // only returns the Context passed to the module constructor.
      return module.provideApplicationContext();
    }
  }

  /**
   * Provides the Recarga RouterService for ixdelio.
   */
  public static final class ProvidesRouterServiceProvidesAdapter extends ProvidesBinding<com.ixdelio.android.lib.services.RouterService> {
    /**
     * Holds the binding for com.vellevo.recarga.ixdelio.RouterService, a key that no method in
     * this module provides; that class is one of those listed in INJECTS.
     */
    private Binding<RouterService> routerService;
    private final IxdelioApplicationModule module;

    public ProvidesRouterServiceProvidesAdapter(IxdelioApplicationModule module) {
      super("com.ixdelio.android.lib.services.RouterService", true, "com.vellevo.recarga.ixdelio.IxdelioApplicationModule", "providesRouterService");
      this.module = module;
      setLibrary(false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void attach(Linker linker) {
      // The module class is passed as the requirer so a missing key is reported against this
      // module; the class loader is the adapter's own.
      routerService = (Binding<RouterService>) linker.requestBinding("com.vellevo.recarga.ixdelio.RouterService", IxdelioApplicationModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectableBindings) {
      // Reporting the dependency lets the graph link and check it before get is ever called.
      getBindings.add(routerService);
    }

    @Override
    public final com.ixdelio.android.lib.services.RouterService get() {
      // Because the binding is singleton, this lookup and the module call happen once per graph,
      // and later requests reuse that RouterService.
      return module.providesRouterService(routerService.get());
    }
  }

  /**
   * Provides the FacebookHelper for ixdelio.
   */
  public static final class ProvidesFacebookHelperProvidesAdapter extends ProvidesBinding<FacebookHelper> {
    private Binding<Context> context;
    private Binding<TrackingService> trackingService;
    /**
     * The recarga PreferencesService, served straight from a module field by
     * ProvidesPreferenceServiceProvidesAdapter, not through the chained PreferencesService keys.
     */
    private Binding<com.vellevo.recarga.services.PreferencesService> preferencesService;
    private final IxdelioApplicationModule module;

    public ProvidesFacebookHelperProvidesAdapter(IxdelioApplicationModule module) {
      super("com.obvatia.android.facebook.FacebookHelper", true, "com.vellevo.recarga.ixdelio.IxdelioApplicationModule", "providesFacebookHelper");
      this.module = module;
      setLibrary(false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void attach(Linker linker) {
      // FacebookHelper needs three keys. The TrackingService here is the library one, not the
      // obvatia one.
      context = (Binding<Context>) linker.requestBinding("android.content.Context", IxdelioApplicationModule.class, getClass().getClassLoader());
      trackingService = (Binding<TrackingService>) linker.requestBinding("com.ixdelio.android.lib.services.TrackingService", IxdelioApplicationModule.class, getClass().getClassLoader());
      preferencesService = (Binding<com.vellevo.recarga.services.PreferencesService>) linker.requestBinding("com.vellevo.recarga.services.PreferencesService", IxdelioApplicationModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectableBindings) {
      getBindings.add(context);
      getBindings.add(trackingService);
      getBindings.add(preferencesService);
    }

    @Override
    public final FacebookHelper get() {
      // Calling get on each dependency in turn means that building the FacebookHelper also builds
      // the library TrackingService from the Context, if that has not happened yet.
      return module.providesFacebookHelper(context.get(), trackingService.get(), preferencesService.get());
    }
  }

  /**
   * Provides the ixdelio user service
   */
  public static final class ProvidesUsersServiceProvidesAdapter extends ProvidesBinding<UsersService> {
    /**
     * Typed on UserService from this same package, which needs no import.
     */
    private Binding<UserService> userService;
    private final IxdelioApplicationModule module;

    public ProvidesUsersServiceProvidesAdapter(IxdelioApplicationModule module) {
      super("com.ixdelio.android.lib.services.UsersService", true, "com.vellevo.recarga.ixdelio.IxdelioApplicationModule", "providesUsersService");
      this.module = module;
      setLibrary(false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void attach(Linker linker) {
      // Note the package: com.vellevo.recarga.ixdelio.UserService is a different key from
      // com.vellevo.recarga.services.UserService, which the CardsService binding uses.
      userService = (Binding<UserService>) linker.requestBinding("com.vellevo.recarga.ixdelio.UserService", IxdelioApplicationModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectableBindings) {
      getBindings.add(userService);
    }

    @Override
    public final UsersService get() {
      // The module returns its argument unchanged, so the UsersService key yields whatever the
      // ixdelio UserService key yields.
      return module.providesUsersService(userService.get());
    }
  }

  /**
   * Provides the ixdelio tracking service
   */
  public static final class ProvidesTrackingServiceProvidesAdapter extends ProvidesBinding<com.obvatia.android.services.TrackingService> {
    /**
     * Typed on the library TrackingService, so this obvatia-keyed binding depends on the other
     * TrackingService key and not on a Context.
     */
    private Binding<TrackingService> trackingService;
    private final IxdelioApplicationModule module;

    public ProvidesTrackingServiceProvidesAdapter(IxdelioApplicationModule module) {
      super("com.obvatia.android.services.TrackingService", true, "com.vellevo.recarga.ixdelio.IxdelioApplicationModule", "providesTrackingService");
      this.module = module;
      setLibrary(false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void attach(Linker linker) {
      trackingService = (Binding<TrackingService>) linker.requestBinding("com.ixdelio.android.lib.services.TrackingService", IxdelioApplicationModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectableBindings) {
      getBindings.add(trackingService);
    }

    @Override
    public final com.obvatia.android.services.TrackingService get() {
      // The library object comes back under the obvatia type, so both TrackingService keys end at
      // the one instance the second adapter builds.
      return module.providesTrackingService(trackingService.get());
    }
  }

  /**
   * Provides the ixdelio tracking service
   */
  public static final class ProvidesTrackingServiceProvidesAdapter2 extends ProvidesBinding<TrackingService> {
    /**
     * The only input the library TrackingService needs; the tracking id is read through it from a
     * string resource.
     */
    private Binding<Context> context;
    private final IxdelioApplicationModule module;

    public ProvidesTrackingServiceProvidesAdapter2(IxdelioApplicationModule module) {
      // The method name is shared with the first TrackingService adapter because the module has
      // two providesTrackingService overloads, told apart only by parameter type; this key maps to
      // the one taking a Context.
      super("com.ixdelio.android.lib.services.TrackingService", true, "com.vellevo.recarga.ixdelio.IxdelioApplicationModule", "providesTrackingService");
      this.module = module;
      setLibrary(false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", IxdelioApplicationModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectableBindings) {
      getBindings.add(context);
    }

    @Override
    public final TrackingService get() {
      // Builds a new TrackingService on each call, which the singleton flag limits to one per
      // graph.
      return module.providesTrackingService(context.get());
    }
  }

  /**
   * Provides the ixdelio preferences service
   */
  public static final class ProvidesPreferencesServiceProvidesAdapter extends ProvidesBinding<com.obvatia.android.services.PreferencesService> {
    /**
     * The first link in the PreferencesService chain: the obvatia key depends on the library key.
     */
    private Binding<com.ixdelio.android.lib.services.PreferencesService> preferencesService;
    private final IxdelioApplicationModule module;

    public ProvidesPreferencesServiceProvidesAdapter(IxdelioApplicationModule module) {
      super("com.obvatia.android.services.PreferencesService", true, "com.vellevo.recarga.ixdelio.IxdelioApplicationModule", "providesPreferencesService");
      this.module = module;
      setLibrary(false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void attach(Linker linker) {
      preferencesService = (Binding<com.ixdelio.android.lib.services.PreferencesService>) linker.requestBinding("com.ixdelio.android.lib.services.PreferencesService", IxdelioApplicationModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectableBindings) {
      getBindings.add(preferencesService);
    }

    @Override
    public final com.obvatia.android.services.PreferencesService get() {
      // Resolves to the module's first overload, the one taking the library PreferencesService.
      return module.providesPreferencesService(preferencesService.get());
    }
  }

  /**
   * Provides the ixdelio preferences service
   */
  public static final class ProvidesPreferencesServiceProvidesAdapter2 extends ProvidesBinding<com.ixdelio.android.lib.services.PreferencesService> {
    /**
     * Unqualified here, so it means com.vellevo.recarga.ixdelio.PreferencesService from this
     * package, the last link in the chain.
     */
    private Binding<PreferencesService> preferencesService;
    private final IxdelioApplicationModule module;

    public ProvidesPreferencesServiceProvidesAdapter2(IxdelioApplicationModule module) {
      // Again the name is shared by two overloads; the parameter type selects the one that takes
      // the ixdelio PreferencesService.
      super("com.ixdelio.android.lib.services.PreferencesService", true, "com.vellevo.recarga.ixdelio.IxdelioApplicationModule", "providesPreferencesService");
      this.module = module;
      setLibrary(false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void attach(Linker linker) {
      preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.vellevo.recarga.ixdelio.PreferencesService", IxdelioApplicationModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectableBindings) {
      getBindings.add(preferencesService);
    }

    @Override
    public final com.ixdelio.android.lib.services.PreferencesService get() {
      // Returns the ixdelio object under the library type, so the first PreferencesService adapter
      // receives that same object.
      return module.providesPreferencesService(preferencesService.get());
    }
  }

  /**
   * Provides the app preferences
   */
  public static final class ProvidesPreferenceServiceProvidesAdapter extends ProvidesBinding<com.vellevo.recarga.services.PreferencesService> {
    private final IxdelioApplicationModule module;

    public ProvidesPreferenceServiceProvidesAdapter(IxdelioApplicationModule module) {
      super("com.vellevo.recarga.services.PreferencesService", true, "com.vellevo.recarga.ixdelio.IxdelioApplicationModule", "providesPreferenceService");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final com.vellevo.recarga.services.PreferencesService get() {
      // Needs no key and returns the recarga PreferencesService given to the module constructor;
      // FacebookHelper also receives this one.
      return module.providesPreferenceService();
    }
  }

  /**
   * Provides the authentication service
   */
  public static final class ProvidesAuthenticationServiceProvidesAdapter extends ProvidesBinding<AuthenticationService> {
    private final IxdelioApplicationModule module;

    public ProvidesAuthenticationServiceProvidesAdapter(IxdelioApplicationModule module) {
      super("com.vellevo.recarga.services.AuthenticationService", true, "com.vellevo.recarga.ixdelio.IxdelioApplicationModule", "providesAuthenticationService");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final AuthenticationService get() {
      // The service comes from the module constructor and needs no other key, so linking this
      // binding cannot fail on a missing dependency.
      return module.providesAuthenticationService();
    }
  }

  /**
   * Provides the app user service
   */
  public static final class ProvidesUserServiceProvidesAdapter extends ProvidesBinding<com.vellevo.recarga.services.UserService> {
    private final IxdelioApplicationModule module;

    public ProvidesUserServiceProvidesAdapter(IxdelioApplicationModule module) {
      super("com.vellevo.recarga.services.UserService", true, "com.vellevo.recarga.ixdelio.IxdelioApplicationModule", "providesUserService");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final com.vellevo.recarga.services.UserService get() {
      // Returns the constructor's UserService; the CardsService adapter below reads it through
      // this same key, so both keys give the same object.
      return module.providesUserService();
    }
  }

  /**
   * Provides the app router service
   */
  public static final class ProvideRecargaRouterServiceProvidesAdapter extends ProvidesBinding<com.vellevo.recarga.services.RouterService> {
    private final IxdelioApplicationModule module;

    public ProvideRecargaRouterServiceProvidesAdapter(IxdelioApplicationModule module) {
      super("com.vellevo.recarga.services.RouterService", true, "com.vellevo.recarga.ixdelio.IxdelioApplicationModule", "provideRecargaRouterService");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final com.vellevo.recarga.services.RouterService get() {
      // The recarga RouterService given to the module constructor, separate from the ixdelio
      // RouterService behind the library key.
      return module.provideRecargaRouterService();
    }
  }

  /**
   * Provides the cards service
   */
  public static final class ProvidesLocationServiceProvidesAdapter extends ProvidesBinding<CardsService> {
    /**
     * Keyed on com.vellevo.recarga.services.UserService, the binding that returns the module's
     * userService field.
     */
    private Binding<com.vellevo.recarga.services.UserService> userService;
    private final IxdelioApplicationModule module;

    public ProvidesLocationServiceProvidesAdapter(IxdelioApplicationModule module) {
      super("com.vellevo.payments.android.service.CardsService", true, "com.vellevo.recarga.ixdelio.IxdelioApplicationModule", "providesLocationService");
      this.module = module;
      setLibrary(false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void attach(Linker linker) {
      userService = (Binding<com.vellevo.recarga.services.UserService>) linker.requestBinding("com.vellevo.recarga.services.UserService", IxdelioApplicationModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectableBindings) {
      getBindings.add(userService);
    }

    @Override
    public final CardsService get() {
      // providesLocationService returns its argument unchanged, so the CardsService key yields the
      // app UserService object.
      return module.providesLocationService(userService.get());
    }
  }

  /**
   * Provides the RequestHeadersInjector
   */
  public static final class ProvideRequestHeaderInjectorProvidesAdapter extends ProvidesBinding<RequestHeadersInjector> {
    private final IxdelioApplicationModule module;

    public ProvideRequestHeaderInjectorProvidesAdapter(IxdelioApplicationModule module) {
      super("com.obvatia.android.services.RequestHeadersInjector", true, "com.vellevo.recarga.ixdelio.IxdelioApplicationModule", "provideRequestHeaderInjector");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final RequestHeadersInjector get() {
      // Returns the injector passed to the module constructor; it has no dependencies.
      return module.provideRequestHeaderInjector();
    }
  }

  /**
   * Provides the CachedRequestService
   */
  public static final class ProvidesCachedRequestServiceProvidesAdapter extends ProvidesBinding<CachedRequestService> {
    private final IxdelioApplicationModule module;

    public ProvidesCachedRequestServiceProvidesAdapter(IxdelioApplicationModule module) {
      super("com.obvatia.android.cache.CachedRequestService", true, "com.vellevo.recarga.ixdelio.IxdelioApplicationModule", "providesCachedRequestService");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final CachedRequestService get() {
      // The CachedRequestService was built in the module constructor from the PromiseRequestQueue
      // and a disk-backed object store, not from the RequestQueue key.
      return module.providesCachedRequestService();
    }
  }

  /**
   * Provides the CardValidator instance
   */
  public static final class ProvideCardValidatorProvidesAdapter extends ProvidesBinding<CardValidator> {
    private final IxdelioApplicationModule module;

    public ProvideCardValidatorProvidesAdapter(IxdelioApplicationModule module) {
      super("com.vellevo.payments.android.util.CardValidator", true, "com.vellevo.recarga.ixdelio.IxdelioApplicationModule", "provideCardValidator");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final CardValidator get() {
      // Unlike its neighbours, this module call does real work: it waits up to one second on a
      // promise, so the first request for CardValidator can block the calling thread for that
      // long.
      return module.provideCardValidator();
    }
  }

  /**
   * Provides the AndroidDeferredManager passed to the module constructor; no other key is needed.
   */
  public static final class ProvideAndroidDeferredManagerProvidesAdapter extends ProvidesBinding<AndroidDeferredManager> {
    private final IxdelioApplicationModule module;

    public ProvideAndroidDeferredManagerProvidesAdapter(IxdelioApplicationModule module) {
      super("org.jdeferred.android.AndroidDeferredManager", true, "com.vellevo.recarga.ixdelio.IxdelioApplicationModule", "provideAndroidDeferredManager");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final AndroidDeferredManager get() {
      return module.provideAndroidDeferredManager();
    }
  }

  /**
   * Provides the Volley RequestQueue passed to the module constructor, which is a different object
   * from the PromiseRequestQueue wrapped by CachedRequestService.
   */
  public static final class ProvideRequestQueueProvidesAdapter extends ProvidesBinding<RequestQueue> {
    private final IxdelioApplicationModule module;

    public ProvideRequestQueueProvidesAdapter(IxdelioApplicationModule module) {
      super("com.android.volley.RequestQueue", true, "com.vellevo.recarga.ixdelio.IxdelioApplicationModule", "provideRequestQueue");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final RequestQueue get() {
      return module.provideRequestQueue();
    }
  }

  /**
   * Bound under the obvatia UiLifecycleHelper key, although the module stores a
   * com.vellevo.recarga.UiLifecycleHelper.
   */
  public static final class ProvideUiLifecycleHelperProvidesAdapter extends ProvidesBinding<UiLifecycleHelper> {
    private final IxdelioApplicationModule module;

    public ProvideUiLifecycleHelperProvidesAdapter(IxdelioApplicationModule module) {
      super("com.obvatia.android.activities.UiLifecycleHelper", true, "com.vellevo.recarga.ixdelio.IxdelioApplicationModule", "provideUiLifecycleHelper");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final UiLifecycleHelper get() {
      // The recarga helper is returned under the obvatia type, which only compiles because the
      // former extends or implements the latter.
      return module.provideUiLifecycleHelper();
    }
  }

  /**
   * Provides the library ContextService; the module builds a new delegating object on each call,
   * and the singleton flag limits that to one per graph.
   */
  public static final class ProvideContextServiceProvidesAdapter extends ProvidesBinding<ContextService> {
    private final IxdelioApplicationModule module;

    public ProvideContextServiceProvidesAdapter(IxdelioApplicationModule module) {
      super("com.ixdelio.android.lib.dataloader.ContextService", true, "com.vellevo.recarga.ixdelio.IxdelioApplicationModule", "provideContextService");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final ContextService get() {
      return module.provideContextService();
    }
  }
}

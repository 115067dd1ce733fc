/*
 * Lets Dagger 1 build ApplicationModule's part of an object graph. The adapter names the classes
 * the module can inject and creates the module. In getBindings it registers one ProvidesBinding
 * per @Provides method, under a string key made from the returned type and any @Named qualifier.
 * During linking, each binding's attach asks the Linker for the bindings of its method's
 * parameters, and getDependencies reports those bindings for validation. Only after that does get
 * read each dependency's value and call the matching module method. Every binding keeps the one
 * module instance handed to getBindings, and a key must match its requestBinding string exactly or
 * the lookup fails.
 */
package com.ixdelio.android.lib;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.ImageLoader;
import com.ixdelio.android.lib.dataloader.ChannelsProvider;
import com.ixdelio.android.lib.dataloader.ContextService;
import com.ixdelio.android.lib.dataloader.DealProvider;
import com.ixdelio.android.lib.dataloader.ItemsService;
import com.ixdelio.android.lib.entities.Item;
import com.ixdelio.android.lib.entities.PagedFeedType;
import com.ixdelio.android.lib.services.ApiRouter;
import com.ixdelio.android.lib.services.FeedTypeManager;
import com.ixdelio.android.lib.services.PreferencesService;
import com.ixdelio.android.lib.services.TrackingService;
import com.obvatia.android.cache.CachedRequestService;
import com.obvatia.android.cache.PromiseRequestQueue;
import com.obvatia.android.dataloader.AsyncDataLoader;
import com.obvatia.android.dataloader.ListLoaderEndlessScrollListener;
import com.obvatia.android.dataloader.LruBitmapCache;
import com.obvatia.android.objectstore.LastModifiedLoader;
import com.obvatia.android.objectstore.Storage;
import com.obvatia.android.services.ErrorService;
import com.obvatia.android.services.RequestHeadersInjector;
import com.vellevo.payments.android.service.LocationService;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.List;
import java.util.Set;

/**
 * A manager of modules and plugs for members and static injections.
 */
public final class ApplicationModule$$ModuleAdapter extends ModuleAdapter<ApplicationModule> {
  private static final String[] INJECTS = { "members/com.ixdelio.android.lib.DealListActivity", "members/com.ixdelio.android.lib.DealListFragment", "members/com.ixdelio.android.lib.services.ApiRouter", "members/com.ixdelio.android.lib.services.DataService", "members/com.ixdelio.android.lib.services.UsersService", "members/com.ixdelio.android.lib.MyCouponsFragment", "members/com.ixdelio.android.lib.services.OrdersService", "members/com.ixdelio.android.lib.DealDetailActivity", "members/com.ixdelio.android.lib.ChooseCountryActivity", "members/com.ixdelio.android.lib.ChooseCityActivity", "members/com.ixdelio.android.lib.CouponDetailsActivity", "members/com.android.volley.RequestQueue", "members/com.ixdelio.android.lib.CreditCardActivity", "members/com.ixdelio.android.lib.ReceiptActivity", "members/com.vellevo.payments.android.activity.NewCardFragment", "members/com.vellevo.payments.android.activity.NewCardLocationFragment", "members/com.vellevo.payments.android.activity.CardAndSecurityCodeSelectorFragment", "members/com.ixdelio.android.lib.ShoppingCartActivity", "members/com.ixdelio.android.lib.ShoppingCartFragment", "members/com.ixdelio.android.lib.ShoppingCartDeliveryItemsFragment", "members/com.ixdelio.android.lib.ShoppingCartDeliveryAddressFragment", "members/com.vellevo.payments.android.activity.MyCardsFragment", "members/com.ixdelio.android.lib.CashbackHelpDialog", "members/com.ixdelio.android.lib.InstallmentsFragment", "members/com.ixdelio.android.lib.dataloader.ItemsService", "members/com.ixdelio.android.lib.services.ShoppingSession", "members/com.ixdelio.android.lib.PaymentMethodsFragment", };
  /**
   * Empty, so this module injects no static fields.
   */
  private static final Class<?>[] STATIC_INJECTIONS = {  };
  /**
   * Empty, so no other modules are pulled in. Any key requested below without a matching entry in
   * getBindings must be bound by some other module in the same graph.
   */
  private static final Class<?>[] INCLUDES = {  };

  public ApplicationModule$$ModuleAdapter() {
    // ModuleAdapter takes the module class, entry points, static injections, overrides = false,
    // includes, complete = false and library = true, matching the @Module attributes. complete =
    // false lets the graph accept this module even though it requests Context, ApiRouter,
    // PreferencesService, FeedTypeManager, TrackingService and PromiseRequestQueue without binding
    // them. overrides = false means its bindings may not replace others with the same key.
    super(com.ixdelio.android.lib.ApplicationModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, true);
  }

  /**
   * Used when the module is handed to Dagger as a class rather than an instance. The object
   * returned here is the one later passed to getBindings and stored by every adapter.
   */
  @Override public ApplicationModule newModule() {
    return new ApplicationModule();
  }

  @Override public void getBindings(BindingsGroup map, ApplicationModule module) {
    // The six String bindings differ only by their @Named value in the key. secureApiUrl is also
    // requested by the ItemsService binding as its base URL.
    map.contributeProvidesBinding("@javax.inject.Named(value=secureApiUrl)/java.lang.String", new ProvidesSecureApiUrlProvidesAdapter(module));
    map.contributeProvidesBinding("@javax.inject.Named(value=defaultCountryCode)/java.lang.String", new ProvidesDefaultCountryCodeProvidesAdapter(module));
    map.contributeProvidesBinding("@javax.inject.Named(value=apiVersion)/java.lang.String", new ProvideApiVersionProvidesAdapter(module));
    map.contributeProvidesBinding("@javax.inject.Named(value=clientId)/java.lang.String", new ProvidesClientIdProvidesAdapter(module));
    map.contributeProvidesBinding("@javax.inject.Named(value=clientSecret)/java.lang.String", new ProvidesClientSecretProvidesAdapter(module));
    map.contributeProvidesBinding("@javax.inject.Named(value=gcmSenderId)/java.lang.String", new ProvidesGcmSenderIdProvidesAdapter(module));
    map.contributeProvidesBinding("com.ixdelio.android.lib.dataloader.ContextService", new ProvideContextServiceProvidesAdapter(module));
    map.contributeProvidesBinding("com.android.volley.toolbox.DiskBasedCache", new ProvideVolleyCacheProvidesAdapter(module));
    map.contributeProvidesBinding("com.obvatia.android.objectstore.Storage", new ProvideObjectStorageProvidesAdapter(module));
    map.contributeProvidesBinding("com.obvatia.android.objectstore.LastModifiedLoader", new ProvideLastModifiedLoaderProvidesAdapter(module));
    map.contributeProvidesBinding("com.obvatia.android.cache.CachedRequestService", new ProvidesCachedRequestServiceProvidesAdapter(module));
    map.contributeProvidesBinding("com.ixdelio.android.lib.dataloader.ItemsService", new ProvidesItemServiceProvidesAdapter(module));
    map.contributeProvidesBinding("com.android.volley.RequestQueue", new ProvideRequestQueueProvidesAdapter(module));
    map.contributeProvidesBinding("com.obvatia.android.dataloader.LruBitmapCache", new ProvideLruBitmapCacheProvidesAdapter(module));
    map.contributeProvidesBinding("com.android.volley.toolbox.ImageLoader", new ProvideImageLoaderProvidesAdapter(module));
    map.contributeProvidesBinding("com.ixdelio.android.lib.dataloader.ChannelsProvider", new ProvideChannelsProviderProvidesAdapter(module));
    // The only binding registered as unscoped. DealProvider requests this key twice and gets a
    // separate loader each time.
    map.contributeProvidesBinding("com.obvatia.android.dataloader.AsyncDataLoader<com.ixdelio.android.lib.entities.PagedFeedType, java.util.List<com.ixdelio.android.lib.entities.Item>>", new ProvideListLoaderProvidesAdapter(module));
    map.contributeProvidesBinding("com.obvatia.android.services.RequestHeadersInjector", new ProvideRequestHeaderInjectorProvidesAdapter(module));
    // Type arguments are part of the key, so this String-to-Item loader and the
    // PagedFeedType-to-list loader above are different bindings, although both are
    // AsyncDataLoader.
    map.contributeProvidesBinding("com.obvatia.android.dataloader.AsyncDataLoader<java.lang.String, com.ixdelio.android.lib.entities.Item>", new ProvideDealLoaderProvidesAdapter(module));
    map.contributeProvidesBinding("com.ixdelio.android.lib.dataloader.DealProvider", new ProvideDealProviderProvidesAdapter(module));
    map.contributeProvidesBinding("com.obvatia.android.dataloader.ListLoaderEndlessScrollListener", new ProvideScrollerProvidesAdapter(module));
    // This key and the next name library interface types. Their adapters request the app's
    // concrete classes of the same simple names under their own keys.
    map.contributeProvidesBinding("com.obvatia.android.services.ErrorService", new ProvidesErrorServiceProvidesAdapter(module));
    map.contributeProvidesBinding("com.vellevo.payments.android.service.LocationService", new ProvidesLocationServiceProvidesAdapter(module));
  }

  /**
   * This module's method is annotated with @Singleton.
   */
  public static final class ProvidesLocationServiceProvidesAdapter extends ProvidesBinding<LocationService> {
    /**
     * The module instance passed to getBindings, shared by every adapter from that call; get
     * invokes its provider method on it.
     */
    private final ApplicationModule module;
    /**
     * Keyed by the app's concrete LocationService class, not by the interface this adapter
     * provides. getBindings contributes no binding for that class, so the Linker resolves it from
     * elsewhere in the graph.
     */
    private Binding<com.ixdelio.android.lib.services.LocationService> locationService;

    public ProvidesLocationServiceProvidesAdapter(ApplicationModule module) {
      // The arguments are the key this binding answers, singleton = true so Dagger caches the
      // first value from get, and the module class and method name that describe the binding in
      // diagnostics.
      super("com.vellevo.payments.android.service.LocationService", true, "com.ixdelio.android.lib.ApplicationModule", "providesLocationService");
      this.module = module;
      // Marks the binding as library, which exempts it from Dagger's check that every module
      // binding is used by an entry point. The module is also declared library = true.
      setLibrary(true);
    }

    /**
     * Only looks the dependency up by key. The binding returned may not be linked yet, so its
     * value must not be read here. The adapter's class loader is passed so the Linker can load the
     * requested type's classes.
     */
    @Override public void attach(Linker linker) {
      locationService = (Binding<com.ixdelio.android.lib.services.LocationService>) linker.requestBinding("com.ixdelio.android.lib.services.LocationService", ApplicationModule.class, getClass().getClassLoader());
    }

    /**
     * Reports the bindings get will read, so Dagger can check the graph before creating values.
     * injectMembersBindings stays empty because a provider method has no fields of its own to
     * inject.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(locationService);
    }

    /**
     * Valid only after attach. Before it, locationService is still null and this line throws a
     * NullPointerException.
     */
    @Override public LocationService get() {
      return module.providesLocationService(locationService.get());
    }
  }

  /**
   * This module's method is annotated with @Singleton.
   */
  public static final class ProvidesErrorServiceProvidesAdapter extends ProvidesBinding<ErrorService> {
    private final ApplicationModule module;
    /**
     * Same forwarding shape as the location adapter: the app's ErrorService class is requested and
     * handed to the module, which returns it typed as the library interface.
     */
    private Binding<com.ixdelio.android.lib.services.ErrorService> errorService;

    public ProvidesErrorServiceProvidesAdapter(ApplicationModule module) {
      super("com.obvatia.android.services.ErrorService", true, "com.ixdelio.android.lib.ApplicationModule", "providesErrorService");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      errorService = (Binding<com.ixdelio.android.lib.services.ErrorService>) linker.requestBinding("com.ixdelio.android.lib.services.ErrorService", ApplicationModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(errorService);
    }

    @Override public ErrorService get() {
      // As a singleton binding, the first result is cached. Every later request for the interface
      // gets that same object, even if the concrete class's own binding creates a new one each
      // time.
      return module.providesErrorService(errorService.get());
    }
  }

  /**
   * This module's method is annotated with @Singleton.
   */
  public static final class ProvideScrollerProvidesAdapter extends ProvidesBinding<ListLoaderEndlessScrollListener> {
    private final ApplicationModule module;
    /**
     * The DealProvider key is itself a singleton binding, so the scroll listener pages through the
     * same provider that other classes inject.
     */
    private Binding<DealProvider> dealProvider;

    public ProvideScrollerProvidesAdapter(ApplicationModule module) {
      super("com.obvatia.android.dataloader.ListLoaderEndlessScrollListener", true, "com.ixdelio.android.lib.ApplicationModule", "provideScroller");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      dealProvider = (Binding<DealProvider>) linker.requestBinding("com.ixdelio.android.lib.dataloader.DealProvider", ApplicationModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(dealProvider);
    }

    @Override public ListLoaderEndlessScrollListener get() {
      // First use pulls in the whole deal chain: DealProvider, then FeedTypeManager, both list
      // loaders, the deal loader and TrackingService, and below them RequestQueue, Context and the
      // other loader inputs.
      return module.provideScroller(dealProvider.get());
    }
  }

  /**
   * This module's method is annotated with @Singleton.
   */
  public static final class ProvideDealProviderProvidesAdapter extends ProvidesBinding<DealProvider> {
    private final ApplicationModule module;
    private Binding<FeedTypeManager> feedTypeManager;
    /**
     * listLoader and bgdListLoader request the same key, whose binding is unscoped. Each of their
     * get calls therefore runs provideListLoader separately, and the provider receives two
     * distinct loader objects.
     */
    private Binding<AsyncDataLoader<PagedFeedType, List<Item>>> listLoader;
    private Binding<AsyncDataLoader<PagedFeedType, List<Item>>> bgdListLoader;
    private Binding<AsyncDataLoader<String, Item>> dealLoader;
    private Binding<TrackingService> trackingService;

    public ProvideDealProviderProvidesAdapter(ApplicationModule module) {
      super("com.ixdelio.android.lib.dataloader.DealProvider", true, "com.ixdelio.android.lib.ApplicationModule", "provideDealProvider");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      // Five lookups, one for each parameter of provideDealProvider; their order here does not
      // affect the values get passes.
      feedTypeManager = (Binding<FeedTypeManager>) linker.requestBinding("com.ixdelio.android.lib.services.FeedTypeManager", ApplicationModule.class, getClass().getClassLoader());
      listLoader = (Binding<AsyncDataLoader<PagedFeedType, List<Item>>>) linker.requestBinding("com.obvatia.android.dataloader.AsyncDataLoader<com.ixdelio.android.lib.entities.PagedFeedType, java.util.List<com.ixdelio.android.lib.entities.Item>>", ApplicationModule.class, getClass().getClassLoader());
      bgdListLoader = (Binding<AsyncDataLoader<PagedFeedType, List<Item>>>) linker.requestBinding("com.obvatia.android.dataloader.AsyncDataLoader<com.ixdelio.android.lib.entities.PagedFeedType, java.util.List<com.ixdelio.android.lib.entities.Item>>", ApplicationModule.class, getClass().getClassLoader());
      dealLoader = (Binding<AsyncDataLoader<String, Item>>) linker.requestBinding("com.obvatia.android.dataloader.AsyncDataLoader<java.lang.String, com.ixdelio.android.lib.entities.Item>", ApplicationModule.class, getClass().getClassLoader());
      trackingService = (Binding<TrackingService>) linker.requestBinding("com.ixdelio.android.lib.services.TrackingService", ApplicationModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(feedTypeManager);
      // Both list-loader fields are added. getBindings is a Set, so if the Linker returned one
      // binding object for the shared key, the second add changes nothing.
      getBindings.add(listLoader);
      getBindings.add(bgdListLoader);
      getBindings.add(dealLoader);
      getBindings.add(trackingService);
    }

    @Override public DealProvider get() {
      // The two list loaders share a type, so swapping them here would compile yet give the
      // provider its loaders in the wrong roles. The order must follow provideDealProvider's
      // parameter list.
      return module.provideDealProvider(feedTypeManager.get(), listLoader.get(), bgdListLoader.get(), dealLoader.get(), trackingService.get());
    }
  }

  /**
   * This module's method is annotated with @Singleton.
   */
  public static final class ProvideDealLoaderProvidesAdapter extends ProvidesBinding<AsyncDataLoader<String, Item>> {
    private final ApplicationModule module;
    /**
     * Same five inputs as the list-loader binding, but this one is a singleton. One deal loader
     * serves every class that injects it, while list loaders are built per request.
     */
    private Binding<ApiRouter> apiRouter;
    private Binding<RequestQueue> requestQueue;
    private Binding<Context> context;
    private Binding<PreferencesService> preferencesService;
    private Binding<RequestHeadersInjector> requestHeadersInjector;

    public ProvideDealLoaderProvidesAdapter(ApplicationModule module) {
      super("com.obvatia.android.dataloader.AsyncDataLoader<java.lang.String, com.ixdelio.android.lib.entities.Item>", true, "com.ixdelio.android.lib.ApplicationModule", "provideDealLoader");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      apiRouter = (Binding<ApiRouter>) linker.requestBinding("com.ixdelio.android.lib.services.ApiRouter", ApplicationModule.class, getClass().getClassLoader());
      requestQueue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", ApplicationModule.class, getClass().getClassLoader());
      // Context has no binding in this module. The graph must include another module that binds
      // it, or linking fails for every adapter that requests it.
      context = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationModule.class, getClass().getClassLoader());
      preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.ixdelio.android.lib.services.PreferencesService", ApplicationModule.class, getClass().getClassLoader());
      // Comes from the singleton RequestHeadersInjector binding, so this loader and every list
      // loader share one injector.
      requestHeadersInjector = (Binding<RequestHeadersInjector>) linker.requestBinding("com.obvatia.android.services.RequestHeadersInjector", ApplicationModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(apiRouter);
      getBindings.add(requestQueue);
      getBindings.add(context);
      getBindings.add(preferencesService);
      getBindings.add(requestHeadersInjector);
    }

    @Override public AsyncDataLoader<String, Item> get() {
      // The module method takes apiRouter before requestQueue. This call follows the method, and
      // the method itself reorders them for the loader's constructor.
      return module.provideDealLoader(apiRouter.get(), requestQueue.get(), context.get(), preferencesService.get(), requestHeadersInjector.get());
    }
  }

  /**
   * This module's method is annotated with @Singleton.
   */
  public static final class ProvideRequestHeaderInjectorProvidesAdapter extends ProvidesBinding<RequestHeadersInjector> {
    /**
     * No attach or getDependencies override: provideRequestHeaderInjector has no parameters, so
     * the inherited versions, which request nothing, are enough.
     */
    private final ApplicationModule module;

    public ProvideRequestHeaderInjectorProvidesAdapter(ApplicationModule module) {
      super("com.obvatia.android.services.RequestHeadersInjector", true, "com.ixdelio.android.lib.ApplicationModule", "provideRequestHeaderInjector");
      this.module = module;
      setLibrary(true);
    }

    @Override public RequestHeadersInjector get() {
      // Cached after the first call, so the deal loader and all list loaders receive the same
      // injector.
      return module.provideRequestHeaderInjector();
    }
  }

  /**
   * Binds the PagedFeedType list loader without caching, so every request yields a new loader
   * built by the module.
   */
  public static final class ProvideListLoaderProvidesAdapter extends ProvidesBinding<AsyncDataLoader<PagedFeedType, List<Item>>> {
    private final ApplicationModule module;
    private Binding<ApiRouter> apiRouter;
    private Binding<RequestQueue> requestQueue;
    private Binding<Context> context;
    private Binding<PreferencesService> preferencesService;
    private Binding<RequestHeadersInjector> requestHeadersInjector;

    public ProvideListLoaderProvidesAdapter(ApplicationModule module) {
      // singleton = false: Dagger never caches get here, which is what gives DealProvider two
      // separate list loaders from one key.
      super("com.obvatia.android.dataloader.AsyncDataLoader<com.ixdelio.android.lib.entities.PagedFeedType, java.util.List<com.ixdelio.android.lib.entities.Item>>", false, "com.ixdelio.android.lib.ApplicationModule", "provideListLoader");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      apiRouter = (Binding<ApiRouter>) linker.requestBinding("com.ixdelio.android.lib.services.ApiRouter", ApplicationModule.class, getClass().getClassLoader());
      requestQueue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", ApplicationModule.class, getClass().getClassLoader());
      context = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationModule.class, getClass().getClassLoader());
      preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.ixdelio.android.lib.services.PreferencesService", ApplicationModule.class, getClass().getClassLoader());
      requestHeadersInjector = (Binding<RequestHeadersInjector>) linker.requestBinding("com.obvatia.android.services.RequestHeadersInjector", ApplicationModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(apiRouter);
      getBindings.add(requestQueue);
      getBindings.add(context);
      getBindings.add(preferencesService);
      getBindings.add(requestHeadersInjector);
    }

    @Override public AsyncDataLoader<PagedFeedType, List<Item>> get() {
      // Each call repeats all five lookups. RequestQueue and RequestHeadersInjector come from
      // singleton bindings, so only the loader object is new; the scope of the other three depends
      // on how they are bound elsewhere.
      return module.provideListLoader(apiRouter.get(), requestQueue.get(), context.get(), preferencesService.get(), requestHeadersInjector.get());
    }
  }

  /**
   * This module's method is annotated with @Singleton.
   */
  public static final class ProvideChannelsProviderProvidesAdapter extends ProvidesBinding<ChannelsProvider> {
    private final ApplicationModule module;
    /**
     * Four inputs; unlike the deal loaders, the channels provider is not given a
     * RequestHeadersInjector.
     */
    private Binding<ApiRouter> apiRouter;
    private Binding<RequestQueue> requestQueue;
    private Binding<Context> context;
    private Binding<PreferencesService> preferencesService;

    public ProvideChannelsProviderProvidesAdapter(ApplicationModule module) {
      super("com.ixdelio.android.lib.dataloader.ChannelsProvider", true, "com.ixdelio.android.lib.ApplicationModule", "provideChannelsProvider");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      apiRouter = (Binding<ApiRouter>) linker.requestBinding("com.ixdelio.android.lib.services.ApiRouter", ApplicationModule.class, getClass().getClassLoader());
      requestQueue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", ApplicationModule.class, getClass().getClassLoader());
      context = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationModule.class, getClass().getClassLoader());
      preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.ixdelio.android.lib.services.PreferencesService", ApplicationModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(apiRouter);
      getBindings.add(requestQueue);
      getBindings.add(context);
      getBindings.add(preferencesService);
    }

    @Override public ChannelsProvider get() {
      // Its RequestQueue is the same singleton queue used by the deal loaders and the image
      // loader.
      return module.provideChannelsProvider(apiRouter.get(), requestQueue.get(), context.get(), preferencesService.get());
    }
  }

  /**
   * This module's method is annotated with @Singleton.
   */
  public static final class ProvideImageLoaderProvidesAdapter extends ProvidesBinding<ImageLoader> {
    private final ApplicationModule module;
    private Binding<RequestQueue> requestQueue;
    /**
     * Singleton in-memory bitmap cache. Volley's ImageLoader checks it before queuing a network
     * request for an image.
     */
    private Binding<LruBitmapCache> cache;

    public ProvideImageLoaderProvidesAdapter(ApplicationModule module) {
      super("com.android.volley.toolbox.ImageLoader", true, "com.ixdelio.android.lib.ApplicationModule", "provideImageLoader");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      requestQueue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", ApplicationModule.class, getClass().getClassLoader());
      cache = (Binding<LruBitmapCache>) linker.requestBinding("com.obvatia.android.dataloader.LruBitmapCache", ApplicationModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(requestQueue);
      getBindings.add(cache);
    }

    @Override public ImageLoader get() {
      // Both inputs are singletons, and so is this binding, so one ImageLoader, queue and bitmap
      // cache serve the whole graph.
      return module.provideImageLoader(requestQueue.get(), cache.get());
    }
  }

  /**
   * This module's method is annotated with @Singleton.
   */
  public static final class ProvideLruBitmapCacheProvidesAdapter extends ProvidesBinding<LruBitmapCache> {
    private final ApplicationModule module;
    private Binding<Context> context;

    public ProvideLruBitmapCacheProvidesAdapter(ApplicationModule module) {
      super("com.obvatia.android.dataloader.LruBitmapCache", true, "com.ixdelio.android.lib.ApplicationModule", "provideLruBitmapCache");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
    }

    @Override public LruBitmapCache get() {
      // Needs only Context, from whose resources the module takes the display metrics used to size
      // the cache.
      return module.provideLruBitmapCache(context.get());
    }
  }

  /**
   * This module's method is annotated with @Singleton.
   */
  public static final class ProvideRequestQueueProvidesAdapter extends ProvidesBinding<RequestQueue> {
    private final ApplicationModule module;
    private Binding<Context> context;

    public ProvideRequestQueueProvidesAdapter(ApplicationModule module) {
      super("com.android.volley.RequestQueue", true, "com.ixdelio.android.lib.ApplicationModule", "provideRequestQueue");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
    }

    @Override public RequestQueue get() {
      // Volley.newRequestQueue starts the queue it creates. Caching this singleton keeps further
      // injections from starting more queues.
      return module.provideRequestQueue(context.get());
    }
  }

  /**
   * This module's method is annotated with @Singleton.
   */
  public static final class ProvidesItemServiceProvidesAdapter extends ProvidesBinding<ItemsService> {
    private final ApplicationModule module;
    private Binding<String> baseUrl;
    private Binding<CachedRequestService> cachedRequestService;

    public ProvidesItemServiceProvidesAdapter(ApplicationModule module) {
      super("com.ixdelio.android.lib.dataloader.ItemsService", true, "com.ixdelio.android.lib.ApplicationModule", "providesItemService");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      baseUrl = (Binding<String>) linker.requestBinding("@javax.inject.Named(value=secureApiUrl)/java.lang.String", ApplicationModule.class, getClass().getClassLoader());
      cachedRequestService = (Binding<CachedRequestService>) linker.requestBinding("com.obvatia.android.cache.CachedRequestService", ApplicationModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(baseUrl);
      getBindings.add(cachedRequestService);
    }

    @Override public ItemsService get() {
      // The first call resolves the secure API URL from a string resource and the
      // CachedRequestService with its queue, storage and last-modified loader, then builds the
      // service.
      return module.providesItemService(baseUrl.get(), cachedRequestService.get());
    }
  }

  /**
   * This module's method is annotated with @Singleton.
   */
  public static final class ProvidesCachedRequestServiceProvidesAdapter extends ProvidesBinding<CachedRequestService> {
    private final ApplicationModule module;
    /**
     * PromiseRequestQueue has no binding in this module, so it must come from elsewhere in the
     * graph.
     */
    private Binding<PromiseRequestQueue> promiseRequestQueue;
    private Binding<Storage> storage;
    private Binding<LastModifiedLoader> lastModifiedLoader;

    public ProvidesCachedRequestServiceProvidesAdapter(ApplicationModule module) {
      super("com.obvatia.android.cache.CachedRequestService", true, "com.ixdelio.android.lib.ApplicationModule", "providesCachedRequestService");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      promiseRequestQueue = (Binding<PromiseRequestQueue>) linker.requestBinding("com.obvatia.android.cache.PromiseRequestQueue", ApplicationModule.class, getClass().getClassLoader());
      storage = (Binding<Storage>) linker.requestBinding("com.obvatia.android.objectstore.Storage", ApplicationModule.class, getClass().getClassLoader());
      lastModifiedLoader = (Binding<LastModifiedLoader>) linker.requestBinding("com.obvatia.android.objectstore.LastModifiedLoader", ApplicationModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(promiseRequestQueue);
      getBindings.add(storage);
      getBindings.add(lastModifiedLoader);
    }

    @Override public CachedRequestService get() {
      // Storage itself depends on the Volley disk cache and PreferencesService, so resolving this
      // binding also creates the disk cache if no earlier request did.
      return module.providesCachedRequestService(promiseRequestQueue.get(), storage.get(), lastModifiedLoader.get());
    }
  }

  /**
   * This module's method is annotated with @Singleton.
   */
  public static final class ProvideLastModifiedLoaderProvidesAdapter extends ProvidesBinding<LastModifiedLoader> {
    private final ApplicationModule module;

    public ProvideLastModifiedLoaderProvidesAdapter(ApplicationModule module) {
      super("com.obvatia.android.objectstore.LastModifiedLoader", true, "com.ixdelio.android.lib.ApplicationModule", "provideLastModifiedLoader");
      this.module = module;
      setLibrary(true);
    }

    @Override public LastModifiedLoader get() {
      // No dependencies to attach; the loader is created once and shared. Within this module, only
      // the CachedRequestService binding requests it.
      return module.provideLastModifiedLoader();
    }
  }

  /**
   * This module's method is annotated with @Singleton.
   */
  public static final class ProvideObjectStorageProvidesAdapter extends ProvidesBinding<Storage> {
    private final ApplicationModule module;
    /**
     * The singleton DiskBasedCache from provideVolleyCache, so object storage reads and writes go
     * through that one disk cache.
     */
    private Binding<DiskBasedCache> cache;
    private Binding<PreferencesService> preferencesService;

    public ProvideObjectStorageProvidesAdapter(ApplicationModule module) {
      super("com.obvatia.android.objectstore.Storage", true, "com.ixdelio.android.lib.ApplicationModule", "provideObjectStorage");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      cache = (Binding<DiskBasedCache>) linker.requestBinding("com.android.volley.toolbox.DiskBasedCache", ApplicationModule.class, getClass().getClassLoader());
      preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.ixdelio.android.lib.services.PreferencesService", ApplicationModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(cache);
      getBindings.add(preferencesService);
    }

    @Override public Storage get() {
      // PreferencesService is needed here only for the Gson instance the module passes to the
      // storage.
      return module.provideObjectStorage(cache.get(), preferencesService.get());
    }
  }

  /**
   * This module's method is annotated with @Singleton.
   */
  public static final class ProvideVolleyCacheProvidesAdapter extends ProvidesBinding<DiskBasedCache> {
    private final ApplicationModule module;
    private Binding<Context> context;

    public ProvideVolleyCacheProvidesAdapter(ApplicationModule module) {
      super("com.android.volley.toolbox.DiskBasedCache", true, "com.ixdelio.android.lib.ApplicationModule", "provideVolleyCache");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
    }

    @Override public DiskBasedCache get() {
      // Depends only on Context, which supplies the files directory and assets the cache is built
      // over.
      return module.provideVolleyCache(context.get());
    }
  }

  /**
   * This module's method is annotated with @Singleton.
   */
  public static final class ProvideContextServiceProvidesAdapter extends ProvidesBinding<ContextService> {
    private final ApplicationModule module;

    public ProvideContextServiceProvidesAdapter(ApplicationModule module) {
      super("com.ixdelio.android.lib.dataloader.ContextService", true, "com.ixdelio.android.lib.ApplicationModule", "provideContextService");
      this.module = module;
      setLibrary(true);
    }

    @Override public ContextService get() {
      // No inputs; one ContextService per graph.
      return module.provideContextService();
    }
  }

  /**
   * This module's method is annotated with @Singleton.
   */
  public static final class ProvidesGcmSenderIdProvidesAdapter extends ProvidesBinding<String> {
    private final ApplicationModule module;
    private Binding<Context> context;

    public ProvidesGcmSenderIdProvidesAdapter(ApplicationModule module) {
      super("@javax.inject.Named(value=gcmSenderId)/java.lang.String", true, "com.ixdelio.android.lib.ApplicationModule", "providesGcmSenderId");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
    }

    @Override public String get() {
      // Like the other resource-backed strings, it reads through Context once and then returns the
      // cached value.
      return module.providesGcmSenderId(context.get());
    }
  }

  /**
   * This module's method is annotated with @Singleton.
   */
  public static final class ProvidesClientSecretProvidesAdapter extends ProvidesBinding<String> {
    private final ApplicationModule module;
    private Binding<Context> context;

    public ProvidesClientSecretProvidesAdapter(ApplicationModule module) {
      super("@javax.inject.Named(value=clientSecret)/java.lang.String", true, "com.ixdelio.android.lib.ApplicationModule", "providesClientSecret");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
    }

    @Override public String get() {
      // Resolved only when some class first requests the clientSecret key, since Dagger calls get
      // on demand.
      return module.providesClientSecret(context.get());
    }
  }

  /**
   * This module's method is annotated with @Singleton.
   */
  public static final class ProvidesClientIdProvidesAdapter extends ProvidesBinding<String> {
    private final ApplicationModule module;
    private Binding<Context> context;

    public ProvidesClientIdProvidesAdapter(ApplicationModule module) {
      super("@javax.inject.Named(value=clientId)/java.lang.String", true, "com.ixdelio.android.lib.ApplicationModule", "providesClientId");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
    }

    @Override public String get() {
      // Consumers match this binding with a String parameter or field qualified by
      // @Named("clientId"), which produces exactly this key.
      return module.providesClientId(context.get());
    }
  }

  /**
   * This module's method is annotated with @Singleton.
   */
  public static final class ProvideApiVersionProvidesAdapter extends ProvidesBinding<String> {
    private final ApplicationModule module;

    public ProvideApiVersionProvidesAdapter(ApplicationModule module) {
      super("@javax.inject.Named(value=apiVersion)/java.lang.String", true, "com.ixdelio.android.lib.ApplicationModule", "provideApiVersion");
      this.module = module;
      setLibrary(true);
    }

    /**
     * A fixed value with no Context dependency, which is why this adapter, unlike the other String
     * adapters, has no attach or getDependencies.
     */
    @Override public String get() {
      return module.provideApiVersion();
    }
  }

  /**
   * This module's method is annotated with @Singleton.
   */
  public static final class ProvidesDefaultCountryCodeProvidesAdapter extends ProvidesBinding<String> {
    private final ApplicationModule module;
    private Binding<Context> context;

    public ProvidesDefaultCountryCodeProvidesAdapter(ApplicationModule module) {
      super("@javax.inject.Named(value=defaultCountryCode)/java.lang.String", true, "com.ixdelio.android.lib.ApplicationModule", "providesDefaultCountryCode");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
    }

    @Override public String get() {
      // Read once through Context. As a singleton, it keeps the value resolved at the first
      // request even if the device configuration later changes.
      return module.providesDefaultCountryCode(context.get());
    }
  }

  /**
   * This module's method is annotated with @Singleton.
   */
  public static final class ProvidesSecureApiUrlProvidesAdapter extends ProvidesBinding<String> {
    private final ApplicationModule module;
    private Binding<Context> context;

    public ProvidesSecureApiUrlProvidesAdapter(ApplicationModule module) {
      super("@javax.inject.Named(value=secureApiUrl)/java.lang.String", true, "com.ixdelio.android.lib.ApplicationModule", "providesSecureApiUrl");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
    }

    @Override public String get() {
      // This value also feeds ItemsService, so creating ItemsService reads the URL, unless another
      // class requested it sooner.
      return module.providesSecureApiUrl(context.get());
    }
  }
}

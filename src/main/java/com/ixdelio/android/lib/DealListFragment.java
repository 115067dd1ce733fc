/*
 * Shows the deal feed as a two-column staggered grid with swipe-to-refresh, a search action and an
 * empty-results panel. Lists, channels and loading state live in the injected DataService. This
 * fragment asks it for the deal adapter and the scroll listener, switches its channel for
 * searches, deep links and resets, and listens to its loading, error and new-item events between
 * onResume and onPause. onCreate turns a view deep link into a feed type, and only then does
 * onCreateView build a combined adapter that stacks a header row, a chip row and the deals. When
 * the SHOPPING_HOME argument is set, searches open a new deal list activity instead of filtering
 * in place.
 */
package com.ixdelio.android.lib;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import javax.inject.Inject;

import com.ixdelio.android.lib.dataloader.AsyncDealProvider;
import com.ixdelio.android.lib.dataloader.ContextService;
import com.ixdelio.android.lib.dataloader.ImageService;
import com.ixdelio.android.lib.dataloader.ItemsService;
import com.ixdelio.android.lib.entities.Channel;
import com.ixdelio.android.lib.entities.FeedType;
import com.ixdelio.android.lib.entities.Item;
import com.ixdelio.android.lib.entities.ShoppingContext;
import com.ixdelio.android.lib.services.ActionBarDrawerActivity;
import com.ixdelio.android.lib.services.DataService;
import com.ixdelio.android.lib.services.PreferencesService;
import com.ixdelio.android.lib.services.RouterService;
import com.ixdelio.android.lib.services.UsersService;
import com.ixdelio.android.lib.widget.ChipViewLayoutAdapter;
import com.ixdelio.android.lib.widget.ChipViewViewHolder;
import com.ixdelio.android.lib.widget.ShoppingHomeHeaderAdapter;
import com.ixdelio.android.lib.widget.ShoppingHomeViewHolder;
import com.obvatia.android.dataloader.ListLoader;
import com.obvatia.android.dataloader.ListLoaderEndlessScrollListener;
import com.obvatia.android.dataloader.LruBitmapCache;
import com.obvatia.android.services.AbstractService;
import com.obvatia.android.widgets.ChipView;
import com.obvatia.android.widgets.RecyclerViewArrayAdapter;

import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class DealListFragment extends AbstractMainFragment implements
        ListLoader.ErrorListener, ListLoader.LoadingListener {

    public static final String TRACKING_CATEGORY = "AppDealList";
    public static final String TRACKING_LABEL_REFRESH = "Refresh";
    public static final String TRACKING_LABEL_CHANGE_CHANNEL = "ChangeChannel";
    public static final String EXTRA_CATEGORY_URI = "com.cuponcia.android.CATEGORY_URI";
    public static final String SHOPPING_HOME = "com.cuponcia.android.SHOPPING_HOME";
    /**
     * Relative route opened through startWebActivity when the header adapter reports an item
     * click.
     */
    private static final String CASHBACK_WEB_URL="/webview?uri=https%3A%2F%2Fpayments.example%2Fwebview%2Fcashback";

    private RecyclerView recyclerView;
    private StaggeredGridLayoutManager layoutManager;
    private DealAdapter dealsAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View emptyView;
    private View noResultsReset;
    private TextView noResultsDetails;

    private MenuItem searchItem;
    private SearchView searchView;
    private String actionBarTitle;
    /**
     * Created in onCreateView and registered with dataService in onResume, which relies on
     * onCreateView having run first.
     */
    private AsyncDealProvider.NewItemsListener newItemsListener;
    @Inject PreferencesService preferencesService;
    @Inject DataService dataService;
    @Inject RouterService routerService;
    @Inject ItemsService itemsService;
    @Inject ContextService contextService;
    @Inject UsersService usersService;
    @Inject LruBitmapCache imageCache;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the host activity's launch intent once per creation, so a view deep link becomes a
        // feed type on dataService before onCreateView sets up the list.
        handleIntent();
    }

    @Override
    protected boolean showToolbarElevation() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_deal_list, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.content_frame);
        emptyView = rootView.findViewById(R.id.no_results_container);
        noResultsReset = rootView.findViewById(R.id.no_results_reset);
        noResultsDetails = (TextView) rootView.findViewById(R.id.no_results_details);

        recyclerView = (RecyclerView) rootView.findViewById(android.R.id.list);
        // Two columns laid out top to bottom. invalidateSpanAssignments drops any cached column
        // choices before the manager is attached.
        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        layoutManager.invalidateSpanAssignments();
        recyclerView.setLayoutManager(layoutManager);

        // The adapter comes from dataService, and onDestroy hands it back through removeAdapter.
        dealsAdapter = dataService.getDealAdapter(getActivity(), R.layout.fragment_deal_list_row);

        dealsAdapter.setOnDealSelectedListener(new DealAdapter.OnDealSelectedListener() {
            @Override
            public void onDealSelected(Item item) {
                // Asks for a refreshed copy of the item by id before the detail screen opens. The
                // call's result is not awaited here.
                itemsService.getItemWithRefresh(item.getId());
                routerService.startDealDetailActivity(getActivity(), item);
            }
        });

        // Loads the shopping context for the current country code. Its image size config builds
        // the ImageService, so this callback is what gives the deal adapter its image service, and
        // failures are passed to errorService.
        contextService.getContext(preferencesService.getCurrentCountry().getCode(), AbstractService.Strategy.LOCAL_XOR_REMOTE)
                .done(new DoneCallback<ShoppingContext>() {
                    @Override
                    public void onDone(ShoppingContext shoppingContext) {
                        ImageService imageService = new ImageService(getActivity(), shoppingContext.getImagesSizeConfig());
                        dealsAdapter.setImageService(imageService);
                    }
                })
                .fail(new FailCallback<Throwable>() {
                    @Override
                    public void onFail(Throwable throwable) {
                        errorService.onFail(throwable);
                    }
                });

        recyclerView = (RecyclerView) rootView.findViewById(android.R.id.list);
        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        layoutManager.invalidateSpanAssignments();
        recyclerView.setLayoutManager(layoutManager);

        // Shared by the header and the chip row. doSearch with an empty query opens a fresh deal
        // list activity on the shopping home; elsewhere it sets a search channel with empty text.
        View.OnClickListener shoppingSearchListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSearch("");
            }
        };

        final ShoppingHomeHeaderAdapter headerAdapter
                = new ShoppingHomeHeaderAdapter(getActivity(), isShoppingHome()?usersService:null, shoppingSearchListener);
        headerAdapter.setOnItemClickListener(new RecyclerViewArrayAdapter.OnItemClickListener<UsersService>() {
            @Override
            public void onItemClick(View v, UsersService item) {
                routerService.startWebActivity(getActivity(), CASHBACK_WEB_URL);
            }
        });

        ChipView.OnChipClickListener onChipClickListener = new ChipView.OnChipClickListener() {
            @Override
            public void onChipClick(ChipView.Chip chip) {
                // The chip's label is used as the search text, so tapping a chip runs the same
                // search as typing that label.
                String category = chip.getText();
                doSearch(category);
            }
        };

        // Likewise, the chip row gets contextService only on the shopping home.
        final ChipViewLayoutAdapter chipViewAdapter = new ChipViewLayoutAdapter(isShoppingHome()?contextService:null, onChipClickListener,
                shoppingSearchListener, preferencesService);

        // Combines the header, the chips and the deals into a single list
        final RecyclerView.Adapter adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {

            // These ids are also passed straight to each sub-adapter's onCreateViewHolder as its
            // viewType.
            private final int TOOLBAR_TYPE = 1;
            private final int CHIPVIEW_TYPE = 2;
            private final int ITEMS_TYPE = 3;

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder holder = null;

                switch (viewType) {
                    case TOOLBAR_TYPE:
                        holder = headerAdapter.onCreateViewHolder(parent, viewType);
                        break;
                    case CHIPVIEW_TYPE:

                        holder = chipViewAdapter.onCreateViewHolder(parent, viewType);
                        break;
                    case ITEMS_TYPE:
                        holder = dealsAdapter.onCreateViewHolder(parent, viewType);
                        break;
                }

                return holder;
            }


            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder vHolder, int i) {

                switch (vHolder.getItemViewType()) {
                    case TOOLBAR_TYPE:
                        headerAdapter.onBindViewHolder((ShoppingHomeViewHolder) vHolder, i);
                        break;
                    case CHIPVIEW_TYPE:
                        // Positions are shifted to each sub-adapter's own index. With 1 header
                        // row, 1 chip row and 10 deals, position 1 binds chip 0, position 2 binds
                        // deal 0, and position 11 binds deal 9.
                        chipViewAdapter.onBindViewHolder((ChipViewViewHolder) vHolder, i - headerAdapter.getItemCount());
                        break;
                    case ITEMS_TYPE:
                        dealsAdapter.onBindViewHolder((DealAdapter.ViewHolder) vHolder, i - (headerAdapter.getItemCount() + chipViewAdapter.getItemCount()));
                        break;
                }
            }

            @Override
            public int getItemCount() {
                // The total is recomputed on every call, so a change in any sub-adapter's count
                // shows up on the next layout pass.
                return headerAdapter.getItemCount() + chipViewAdapter.getItemCount() + dealsAdapter.getItemCount();
            }

            @Override
            public int getItemViewType(int position) {
                int itemType = TOOLBAR_TYPE;

                // Sections are ordered header, chips, deals. If the header and the chips both
                // report 0 items, every position maps to a deal.
                if (position < headerAdapter.getItemCount()) {
                    itemType = TOOLBAR_TYPE;
                } else if (position < headerAdapter.getItemCount() + chipViewAdapter.getItemCount()) {
                    itemType = CHIPVIEW_TYPE;
                }  else {
                    itemType = ITEMS_TYPE;
                }

                return itemType;
            }
        };

        // Only full onChanged notifications from the deal adapter are relayed, each as a full
        // refresh of the combined list. The header and chip adapters have no observer here.
        dealsAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                adapter.notifyDataSetChanged();
            }
        });

        recyclerView.setAdapter(adapter);

        // The scroll listener is supplied by dataService and is only attached here.
        ListLoaderEndlessScrollListener onScrollListener = dataService.getOnScrollListener();
        recyclerView.addOnScrollListener(onScrollListener);

        resetActionBarTitle();
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh asks dataService to reload. The spinner is cleared by
                // onStopLoading once the loading listener reports the end.
                dataService.refreshDealList();
            }
        });

        // Converts 24dp to pixels for the current density, e.g. 48 at a density of 2.0; the cast
        // drops any fraction. The spinner then comes to rest that far below the top, with no
        // scaling.
        int swipeProgressOffsetY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                getResources().getDisplayMetrics());
        swipeRefreshLayout.setProgressViewOffset(false, 0, swipeProgressOffsetY);

        noResultsReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetSearch();
            }
        });

        // A QUERY extra in the host intent starts a search immediately. Only a missing extra falls
        // through to the default channel. An empty string neither searches nor resets, because
        // query is then non-null.
        String query = null;
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            query = intent.getStringExtra("com.ixdelio.android.QUERY");
            if (!TextUtils.isEmpty(query)) {
                // trigger search
                doSearch(query);
            }
        }
        if (query == null) {
            dataService.setDefaultChannel();
        }

        // Preloads the first image of at most the first two items in each batch. The counter
        // reaches 3 on the third item and breaks before its preload, so a batch of 5 preloads
        // items 1 and 2.
        newItemsListener = new AsyncDealProvider.NewItemsListener() {
            @Override
            public void onNewItems(List<Item> items) {
                int itemsPreloaded = 0;
                for (Item item : items) {
                    itemsPreloaded++;
                    if (itemsPreloaded > 2) {
                        break;
                    }
                    dealsAdapter.preloadImage(item.getImages().get(0).getUrl());
                }
            }
        };
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are added here and removed in onPause, so events reach the fragment only while
        // it is resumed.
        dataService.addDataLoaderErrorListener(this);
        dataService.addLoadingListener(this);

        // Loading may have started or ended while no listener was registered, so the spinner and
        // the empty view are brought in line with the current state straight away.
        if (dataService.isLoading()) {
            onStartLoading();
        } else {
            onStopLoading();
        }
        dataService.addNewItemsListener(newItemsListener);

        // On the shopping home, every resume collapses an open search and returns to the default
        // channel. searchItem is still null if the options menu has not been created yet.
        if (isShoppingHome()) {
            if (searchItem != null) MenuItemCompat.collapseActionView(searchItem);
            dataService.setDefaultChannel();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        dataService.removeNewItemsListener(newItemsListener);
        dataService.removeDataLoaderErrorListener(this);
        dataService.removeLoadingListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Gives the adapter obtained in onCreateView back to dataService.
        dataService.removeAdapter(getDealsAdapter());
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        imageCache.trimToSize(-1);
    }

    protected DealAdapter getDealsAdapter() {
        return dealsAdapter;
    }

    @Override
    public Integer getToolbarScrollFlags() {
        // scroll | enterAlways
        return 5;
    }

    @Override
    public void onStartLoading() {
        // Shows the list container even if the empty view was up, so the refresh spinner is
        // visible.
        emptyView.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void onStopLoading() {
        swipeRefreshLayout.setRefreshing(false);
        uiLifecycleHelper.stopProgress();
        // Only deals are counted; the header and chip rows do not keep the empty view hidden.
        if (getDealsAdapter().getItemCount() == 0) {
            showNoResultsView();
        } else {
            hideNoResultsView();
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Stops before inflating when the fragment is detached or the activity is finishing, which
        // leaves searchItem and searchView unset.
        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) return;
        inflater.inflate(R.menu.deal_list, menu);

        searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        // The chosen city becomes the feed's city, and the list reloads for it.
        menu.findItem(R.id.action_choose_city).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                routerService.startChooseCountryActivity(getActivity());
                return true;
            }
        });

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(
                Context.SEARCH_SERVICE);
        // Binds the SearchView to the searchable configuration of the host activity's component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setQueryHint(getString(R.string.search_query_hint));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true marks the submit as handled, so SearchView does not fire its own
                // search intent.
                doSearch(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Returning false leaves text changes to SearchView's default handling, such as
                // suggestions.
                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Collapses the action view first, then resets the channel and the drawer state
                // through closeSearch. Returning false keeps SearchView's default close behaviour
                // of clearing and iconifying.
                MenuItemCompat.collapseActionView(searchItem);
                ActionBarDrawerActivity activity = (ActionBarDrawerActivity) getActivity();
                dataService.setDefaultChannel();
                closeSearch(activity);
                return false;
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning true lets the action view expand.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Only the shopping home resets the channel and the title on collapse. Elsewhere
                // the search channel stays active after collapsing.
                if (isShoppingHome()) {
                    dataService.setDefaultChannel();
                    resetActionBarTitle();
                }
                return true;
            }
        });

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        if (toolbar != null) {
            // Tapping anywhere on the toolbar opens the search field.
            toolbar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MenuItemCompat.expandActionView(searchItem);
                }
            });
        }

        if (isShoppingHome()) {
            // On the shopping home the search icon is tinted with primary_text, and the field's
            // text takes the AppCompat Body1 colour and size.
            android.support.v4.graphics.drawable.DrawableCompat.setTint(searchItem.getIcon(), getResources().getColor(R.color.primary_text));
            SearchView.SearchAutoComplete searchEditText = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
            if (searchEditText != null) {
                int[] attrs = new int[] { android.R.attr.textColor, android.R.attr.textSize };
                // Values are read in the order of attrs, so index 0 is textColor and index 1 is
                // textSize. Each falls back to a resource value if the style lacks it.
                TypedArray appearance = getActivity().obtainStyledAttributes(android.support.v7.appcompat.R.style.TextAppearance_AppCompat_Body1, attrs);

                Resources res = getResources();
                int textColor = appearance.getColor(0, res.getColor(R.color.primary_text));
                float textSize = appearance.getDimension(1, res.getDimension(R.dimen.txtXS));

                // The TypedArray is recycled as soon as both values are read.
                appearance.recycle();

                // getDimension returns pixels, hence COMPLEX_UNIT_PX rather than sp.
                searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                searchEditText.setTextColor(textColor);
            }
        }
    }

    private boolean isShoppingHome() {
        // False when the fragment has no arguments or the flag is absent.
        return getArguments() != null && getArguments().getBoolean(SHOPPING_HOME, false);
    }

    @Override
    public void onError(Throwable error) {
        // Any loader error shows one short toast; the error itself is not inspected.
        Toast.makeText(getActivity(), getString(R.string.error_could_not_retrieve_deals), Toast.LENGTH_SHORT).show();
    }

    private void handleIntent() {
        Intent intent = getActivity().getIntent();
        // Only VIEW intents that carry a data URI are used; any other intent leaves the feed type
        // unchanged.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri != null) {
                setFeedFromUri(uri);
            }
        }
    }

    private void setFeedFromUri(Uri uri) {
        FeedType feedType = getFeedTypeFromUri(uri);
        // A null feed type leaves the current one in place, although getFeedTypeFromUri may
        // already have set a channel along the way.
        if (feedType != null) {
            dataService.setFeedType(feedType);
        }
    }

    /**
     * Only an unexpired pushed channel is used. A path like deals/by-channel/x/food/12 gives
     * category "food" and city 12; segment 2 is not read. Any other path sets the pushed channel
     * globally and returns null. A non-numeric city segment returns null.
     */
    private FeedType getFeedTypeFromUri(Uri uri) {
        Channel pushedChannel = Channel.buildPushedChannel(uri);

        // A null or expired pushed channel means the URI is ignored entirely.
        if (pushedChannel != null && !pushedChannel.hasExpired()) {
            List<String> pathSegment = uri.getPathSegments();
            // only setup feed (category) if it a deal selection view
            if (pathSegment.size() == 5 && "deals".equals(pathSegment.get(0)) && "by-channel".equals(pathSegment.get(1))) {
                String category = pathSegment.get(3);
                Integer cityId;
                try {
                    // new Integer parses the segment as a signed decimal, so 12 gives 12 and 007
                    // gives 7.
                    cityId = new Integer(pathSegment.get(4));
                } catch (NumberFormatException e) {
                    return null;
                }
                return new FeedType(category, cityId, pushedChannel);
            } else {
                // otherwise set up the global channel
                dataService.setChannel(pushedChannel);
                return null;
            }
        }
        return null;
    }

    private void closeSearch(ActionBarDrawerActivity activity) {
        // The channel is reset before the title is read, so the title reflects the channel that is
        // current after the reset.
        dataService.setDefaultChannel();
        activity.setDrawerIndicatorEnabled(true);
        activity.setUpButtonCallback(null);
        setActionBarTitleToCurrentChannel();
    }

    private void doSearch(String query) {
        if (isShoppingHome()) {
            routerService.startDealListActivity(getActivity(), query);
        } else {
            // The search stays in the city of the current feed type.
            Channel searchChannel = Channel.buildSearchChannel(query, dataService.getCurrentFeedType().getCityId());
            dataService.setChannel(searchChannel);
            setActionBarTitleFromChannel(searchChannel);
            if (searchView != null) {
                searchView.clearFocus();
                // Clearing focus drops the keyboard before the action view collapses.
                MenuItemCompat.collapseActionView(searchItem);
            }
        }
    }

    private void setActionBarTitleToCurrentChannel() {
        setActionBarTitleFromChannel(dataService.getCurrentFeedType().getChannel());
    }

    private void setActionBarTitleFromChannel(Channel channel) {
        // A search channel whose name is blank after trimming restores the default title instead
        // of showing an empty one.
        if (channel.isSearch() && TextUtils.isEmpty(channel.getName().trim())) {
            resetActionBarTitle();
        } else {
            setActionBarTitle(channel.getName());
        }
    }

    protected void resetActionBarTitle() {
        // Assumes the host is an AppCompatActivity. The title is applied only if that activity has
        // a support action bar.
        android.support.v7.app.ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getActionBarTitle(getActivity()));
        }
    }

    protected void setActionBarTitle(String title) {
        android.support.v7.app.ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            // The title is remembered only when an action bar took it.
            actionBarTitle = title;
        }
    }

    @Override
    public CharSequence getActionBarTitle(Context context) {
        // Returns the deals_title string only while no title has been applied through
        // setActionBarTitle.
        return actionBarTitle != null ? actionBarTitle : context.getString(R.string.deals_title);
    }

    @Override
    protected int getActionBarMenuId() {
        return R.menu.deal_list;
    }

    @Override
    protected String getViewName() {
        return "DealList";
    }

    private void resetSearch() {
        // Runs from the no-results reset button. It collapses the search, restores the title,
        // clears the query text without submitting it, and returns to the default channel.
        MenuItemCompat.collapseActionView(searchItem);
        resetActionBarTitle();
        searchView.setQuery("", false);
        dataService.setDefaultChannel();
    }

    private void showNoResultsView() {
        emptyView.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the list container's space in the layout while the
        // empty view shows.
        swipeRefreshLayout.setVisibility(View.INVISIBLE);
    }

    private void hideNoResultsView() {
        emptyView.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
    }
}

/*
 * One shared instance ties a single deal provider to every DealAdapter it hands out. Each adapter
 * reads the provider's own list, and a listener set in the constructor calls notifyDataSetChanged
 * on every registered adapter when that list changes. Feed changes all go through setFeedType. It
 * compares the new feed with the current one from the feed type manager, and either loads a
 * still-empty list or stores the new feed, resets the endless scroll listener and switches the
 * provider. The channel, country and city setters build a new FeedType from the current one and
 * take that same path. Loading, error and new-items listeners pass straight to the provider.
 */
package com.ixdelio.android.lib.services;

import android.app.Activity;
import android.text.TextUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

import com.android.volley.toolbox.ImageLoader;
import com.ixdelio.android.lib.DealAdapter;
import com.ixdelio.android.lib.dataloader.AsyncDealProvider;
import com.ixdelio.android.lib.dataloader.DealProvider;
import com.ixdelio.android.lib.entities.Channel;
import com.ixdelio.android.lib.entities.ChannelsFactory;
import com.ixdelio.android.lib.entities.City;
import com.ixdelio.android.lib.entities.FeedType;
import com.ixdelio.android.lib.entities.Item;
import com.obvatia.android.dataloader.AsyncDataLoader;
import com.obvatia.android.dataloader.ListLoader;
import com.obvatia.android.dataloader.ListLoaderEndlessScrollListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The deal feed shared by every deal list: one provider and one scroll listener, and the adapters
 * that show the provider's list. A new feed is stored in the preferences and reloads the list from
 * its first page.
 */
@Singleton
public class DataService {

    private final DealProvider dealProvider;
    private final FeedTypeManager feedTypeManager;
    private final PreferencesService preferencesService;
    private final ListLoaderEndlessScrollListener onScrollListener;
    private final ImageLoader imageLoader;
    /**
     * Copy-on-write, so adapters can be added or removed while the change listener walks the list,
     * without a ConcurrentModificationException.
     */
    private final List<DealAdapter> adapters = new CopyOnWriteArrayList<DealAdapter>();

    @Inject
    public DataService(DealProvider dealProvider, FeedTypeManager feedTypeManager, PreferencesService preferencesService,
                       ListLoaderEndlessScrollListener onScrollListener, ImageLoader imageLoader) {
        this.dealProvider = dealProvider;
        this.feedTypeManager = feedTypeManager;
        this.preferencesService = preferencesService;
        this.onScrollListener = onScrollListener;
        this.imageLoader = imageLoader;

        dealProvider.addListChangedListener(new ListLoader.ListChangedListener() {
            @Override
            public void onListChanged() {
                // No adapter is told which rows changed, so each one rebinds all its visible rows.
                for (DealAdapter adapter : adapters) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * The adapter shows the provider's list itself, and is told of its changes until removed.
     */
    public DealAdapter getDealAdapter(Activity activity, int layoutId) {
        DealAdapter adapter = new DealAdapter(activity, layoutId, dealProvider.getList(), imageLoader);
        // Without a matching removeAdapter call, the adapter stays here and is still notified
        // after its screen is gone.
        adapters.add(adapter);
        return adapter;
    }

    public void removeAdapter(DealAdapter adapter) {
        adapters.remove(adapter);
    }

    public ListLoaderEndlessScrollListener getOnScrollListener() {
        return onScrollListener;
    }

    public FeedType getCurrentFeedType() {
        return feedTypeManager.getFeedType();
    }

    /**
     * The feed already shown is only loaded if still empty, so coming back to a list keeps it.
     */
    public void setFeedType(FeedType feedType) {
        if (isSameFeed(feedType, getCurrentFeedType())) {
            dealProvider.loadIfEmpty();
        } else {
            // The new feed is stored and the scroll listener reset before the provider switches,
            // so paging starts again from the first page of the new feed.
            preferencesService.setFeedType(feedType);
            onScrollListener.reset();
            dealProvider.changeFeedType(feedType);
        }
    }

    public void setChannel(Channel channel) {
        FeedType current = getCurrentFeedType();
        // Keeps the current country and city and swaps only the channel.
        setFeedType(new FeedType(current.getCountryCode(), current.getCityId(), channel));
    }

    public void setDefaultChannel() {
        setChannel(getDefaultChannel(getCurrentFeedType().getCountryCode()));
    }

    public void setCountryAndCity(String countryCode, City city) {
        // Both country and city change, and the channel falls back to the new country's default,
        // so a channel from the previous feed is not kept.
        setFeedType(new FeedType(countryCode, city.getId(), getDefaultChannel(countryCode)));
    }

    public void refreshDealList() {
        // Asks the provider to refresh the head of the list, leaving the feed unchanged.
        dealProvider.refreshHead();
    }

    public boolean isLoading() {
        return dealProvider.isLoading();
    }

    public void addDataLoaderErrorListener(ListLoader.ErrorListener listener) {
        dealProvider.addErrorListener(listener);
    }

    public void removeDataLoaderErrorListener(ListLoader.ErrorListener listener) {
        dealProvider.removeErrorListener(listener);
    }

    public void addLoadingListener(ListLoader.LoadingListener listener) {
        dealProvider.addLoadingListener(listener);
    }

    public void removeLoadingListener(ListLoader.LoadingListener listener) {
        dealProvider.removeLoadingListener(listener);
    }

    /**
     * The cast throws ClassCastException unless the injected provider is an AsyncDealProvider;
     * removeNewItemsListener has the same requirement.
     */
    public void addNewItemsListener(AsyncDealProvider.NewItemsListener listener) {
        ((AsyncDealProvider) dealProvider).addNewItemsListener(listener);
    }

    public void removeNewItemsListener(AsyncDealProvider.NewItemsListener listener) {
        ((AsyncDealProvider) dealProvider).removeNewItemsListener(listener);
    }

    public void loadDealById(String dealId, final DealProvider.LoadDealDetailsListener listener) {
        // Adapts the loader's key-based callback to the listener: the key is dropped, and cancel
        // does nothing, so a cancelled load reaches the listener with neither success nor error.
        dealProvider.loadItem(dealId, new AsyncDataLoader.Callback<String, Item>() {
            @Override
            public void onSuccess(String key, Item deal) {
                listener.onSuccess(deal);
            }

            @Override
            public void onError(String key, Throwable error) {
                listener.onError(error);
            }

            @Override
            public void cancel() {
            }
        });
    }

    private Channel getDefaultChannel(String countryCode) {
        // Takes the first of the country's default channels, so a country with none makes get(0)
        // throw.
        return ChannelsFactory.getInstance().getDefaultChannels(countryCode).get(0);
    }

    /**
     * Channels equal by slug alone, so every search channel equals every other: the name and feed
     * tell them apart.
     */
    private static boolean isSameFeed(FeedType a, FeedType b) {
        // Cities match when both ids are null or the ids are equal by value. Both feeds must carry
        // a channel, or the equals call throws NullPointerException.
        return TextUtils.equals(a.getCountryCode(), b.getCountryCode())
                && (a.getCityId() == null ? b.getCityId() == null : a.getCityId().equals(b.getCityId()))
                && a.getChannel().equals(b.getChannel())
                && TextUtils.equals(a.getChannel().getName(), b.getChannel().getName())
                && TextUtils.equals(a.getChannel().getFeed(), b.getChannel().getFeed());
    }
}

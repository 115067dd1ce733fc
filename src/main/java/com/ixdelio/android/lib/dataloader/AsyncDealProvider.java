/*
 * Loads paged deal feeds and single deal details through the list, next-page and item loaders
 * given to AsyncItemListLoader, and adds tracking and a detail cache. Feeds start at page 1 with
 * ten items per page, and changeFeedType swaps the key and refreshes. Detail requests are answered
 * from dealDetails when possible; otherwise the deal is fetched, cached and forwarded. Each
 * delivered detail sends one tracking event, and each feed batch is tracked and then pushed to
 * every registered NewItemsListener.
 */
package com.ixdelio.android.lib.dataloader;

import com.ixdelio.android.lib.entities.FeedType;
import com.ixdelio.android.lib.entities.Item;
import com.ixdelio.android.lib.entities.PagedFeedType;
import com.obvatia.android.dataloader.AsyncDataLoader;
import com.obvatia.android.dataloader.AsyncItemListLoader;
import com.obvatia.android.services.TrackingService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AsyncDealProvider extends AsyncItemListLoader<PagedFeedType, String, Item> implements DealProvider {

	public static final String TRACKING_CATEGORY_API = "Api";
	public static final String TRACKING_ACTION_FEED = "Feed";

	public static final String TRACKING_ACTION_DETAIL = "Detail";
	public static final String TRACKING_CATEGORY_ERROR= "Error";
	private static final long PAGE_SIZE=10;

	private TrackingService trackingService;

	public interface NewItemsListener{
		public void onNewItems(List<Item> items);
	}
	/**
	 * Keyed by item id. Successes are stored and failures are not, so a failed id is fetched again
	 * next time; changeFeedType does not clear it.
	 */
	private Map<String,Item> dealDetails=new HashMap<String, Item>();

	public AsyncDealProvider(final FeedType feedType, final AsyncDataLoader<PagedFeedType, List<Item>> listLoader, final AsyncDataLoader<PagedFeedType, List<Item>> nextPageLoader, final AsyncDataLoader<String, Item> itemLoader, final TrackingService trackingService) {
		super(buildFirstKey(feedType), listLoader, nextPageLoader,itemLoader);
		this.trackingService=trackingService;
	}

	public static PagedFeedType buildFirstKey(final FeedType feedType) {
		return new PagedFeedType(feedType, PAGE_SIZE, 1L);
	}

	@Override
	public void changeFeedType(final FeedType feedType) {
		setListKey(buildFirstKey(feedType));
		refresh();
	}

	@Override
	public void loadItem(final String itemId, final AsyncDataLoader.Callback<String, Item> callback) {
		final Item item=dealDetails.get(itemId);
		if (item==null) {
			super.loadItem(itemId, new AsyncDataLoader.Callback<String, Item>() {
				@Override
				public void cancel() {

				}

				@Override
				public void onError(final String s, final Throwable throwable) {
					callback.onError(s,throwable);
				}

				@Override
				public void onSuccess(final String key, final Item item) {
					// Stored before the caller is notified, so a request for the same id made from
					// inside the callback is served from the cache.
					dealDetails.put(key,item);
					callback.onSuccess(key,item);
					trackDealDetails(item);
				}
			});
		}
		else{
			// A cache hit completes synchronously on the calling thread and still sends a detail
			// event.
			callback.onSuccess(itemId,item);
			trackDealDetails(item);
		}
	}

	public void addNewItemsListener(NewItemsListener listener){
		newItemsListeners.add(listener);
	}

	public void removeNewItemsListener(NewItemsListener listener){
		newItemsListeners.remove(listener);
	}

	/**
	 * Copy-on-write lets listeners add or remove themselves inside onNewItems without disturbing
	 * the loop in receivedNewData.
	 */
	private CopyOnWriteArrayList<NewItemsListener> newItemsListeners=new CopyOnWriteArrayList<NewItemsListener>();
	@Override
	public void receivedNewData(PagedFeedType requestedKey, List<Item> items) {
		trackingService.event(TRACKING_CATEGORY_API, TRACKING_ACTION_FEED, getLabelFor(requestedKey));
		for (final NewItemsListener listener:newItemsListeners){
			listener.onNewItems(items);
		}
	}

	private void trackDealDetails(Item item){
		trackingService.event(TRACKING_CATEGORY_API, TRACKING_ACTION_DETAIL, getLabelFor(item));
	}

	private String getLabelFor(PagedFeedType pagedFeedType){
		// Joins country code, city id, channel slug and page number with slashes; country "xx",
		// city 7, slug "food" and page 2 give "xx/7/food/2".
		return String.format("%s/%d/%s/%d",pagedFeedType.getFeedType().getCountryCode(),pagedFeedType.getFeedType().getCityId(),pagedFeedType.getFeedType().getChannel().getSlug(),pagedFeedType.getPageNumber());
	}

	private String getLabelFor(Item item) {
		return item.getId();
	}

}

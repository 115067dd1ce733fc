/*
 * Deal source keyed by PagedFeedType for feed pages and by String id for single deals, adding feed
 * switching and a success-or-error callback for deal details.
 */
package com.ixdelio.android.lib.dataloader;

import com.ixdelio.android.lib.entities.FeedType;
import com.ixdelio.android.lib.entities.Item;
import com.ixdelio.android.lib.entities.PagedFeedType;
import com.obvatia.android.dataloader.ItemListLoader;

public interface DealProvider  extends ItemListLoader<PagedFeedType,String,Item> {

	public void changeFeedType(FeedType feedType);

	public interface LoadDealDetailsListener {
		public void onSuccess(Item deal);
		public void onError(Throwable error);
	}

}

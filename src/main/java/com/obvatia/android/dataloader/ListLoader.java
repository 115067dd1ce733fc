/*
 * Contract for a paged list that callers fill with loadIfEmpty or loadMore and update with
 * refreshHead. Callers watch progress, errors, content changes and head refreshes through listener
 * interfaces.
 */
package com.obvatia.android.dataloader;

import java.util.List;

public interface ListLoader<ListKey, ItemType> {

	public interface ErrorListener {
		public void onError(Throwable error);
	}

	public interface LoadingListener {
		public void onStartLoading();

		public void onStopLoading();
	}

	public interface ListChangedListener {
		public void onListChanged();
	}

	public interface ListRefreshedListener {
		public void onListRefreshed();
	}

	/**
	 * Returns the list the loader fills. Its contents change as pages arrive or the head is
	 * refreshed.
	 */
	public List<ItemType> getList();

	public void loadIfEmpty();

	public void loadMore();

	public void refreshHead();

	public void addErrorListener(ErrorListener errorListener);

	public void removeErrorListener(ErrorListener errorListener);

	public void addLoadingListener(LoadingListener loadingListener);

	public void removeLoadingListener(LoadingListener loadingListener);

	public void addListChangedListener(ListChangedListener onListChangedListener);

	public void addListRefreshedListener(ListRefreshedListener onListRefreshedListener);

	public boolean isLoading();
}

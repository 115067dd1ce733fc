/*
 * Keeps an in-memory list that is filled page by page from one async loader and whose head is
 * refreshed from a second loader. At most one request is in flight at a time: flyingCallback marks
 * a pending page load and flyingBackgroundCallback a pending head refresh, and loadMore and
 * refreshHead start nothing while either is set. Each request gets a fresh callback, and once
 * reset cancels that callback its late result is dropped. State changes and callback deliveries
 * all happen under this object's lock. Listeners hear about loading start and stop, list changes,
 * head refreshes and errors.
 */
package com.obvatia.android.dataloader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AsyncListLoader<LK, T> implements ListLoader<LK, T> {

	/**
	 * Owned by this loader. getList hands out this live list, so callers see it grow and clear in
	 * place.
	 */
	private final List<T> list = new ArrayList<T>();
	/**
	 * Decides whether a background result replaces the list, and defaults to EqualsListComparator.
	 */
	private ListComparator<T> listComparator;

	private LK listKey;
	private AsyncDataLoader<LK, List<T>> listLoader;
	private AsyncDataLoader<LK, List<T>> backgroundLoader;
	
	/**
	 * Non-null while a page load is pending. It is also the guard that blocks new loads.
	 */
	private AsyncDataLoader.Callback<LK, List<T>> flyingCallback;
	private AsyncDataLoader.Callback<LK, List<T>> flyingBackgroundCallback;

	/**
	 * Copy-on-write lists, so listeners can be added or removed while a notification loop is
	 * iterating over them.
	 */
	private List<ListLoader.LoadingListener> loadingListeners = new CopyOnWriteArrayList<ListLoader.LoadingListener>();
	private List<ListLoader.ErrorListener> errorListeners = new CopyOnWriteArrayList<ListLoader.ErrorListener>();
	private List<ListLoader.ListChangedListener> changedListeners = new CopyOnWriteArrayList<ListLoader.ListChangedListener>();
	private List<ListLoader.ListRefreshedListener> refreshedListeners = new CopyOnWriteArrayList<ListLoader.ListRefreshedListener>();

	public AsyncListLoader(LK listKey, AsyncDataLoader<LK, List<T>> listLoader, AsyncDataLoader<LK, List<T>> backgroundLoader) {
		this.listKey = listKey;
		this.listLoader = listLoader;
		this.backgroundLoader = backgroundLoader;
		this.listComparator = new EqualsListComparator<T>();
	}

	public void setListLoader(AsyncDataLoader<LK, List<T>> listLoader) {
		this.listLoader = listLoader;
	}

	public ListComparator<T> getListComparator() {
		return this.listComparator;
	}

	public void setListComparator(ListComparator<T> listComparator) {
		this.listComparator = listComparator;
	}
	
	public void setListKey(LK listKey) {
		this.listKey = listKey;
	}

	public List<T> getList() {
		return list;
	}

	/**
	 * An empty list is treated as never loaded, so after a load that returned no items, a later
	 * call loads again.
	 */
	public void loadIfEmpty() {
		if (list.size() <= 0)
			loadMore();
	}

	public void loadMore() {
		synchronized (this) {
			if (flyingCallback == null && flyingBackgroundCallback == null) {
				// This must run before load, because it stores the new callback in flyingCallback,
				// which is then passed to the loader. Swapping the two calls would pass null.
				setIsLoading(true);
				listLoader.load(listKey, flyingCallback);
			}
		}
	}

	/**
	 * Creates or clears the foreground callback and tells every loading listener that loading
	 * started or stopped. The same listeners also hear background loads, so a page load and a head
	 * refresh are reported alike.
	 */
	private void setIsLoading(boolean isLoading) {
		synchronized (this) {
			flyingCallback = isLoading ? getCallback() : null;

			for (ListLoader.LoadingListener loadingListener : loadingListeners) {
				if (isLoading)
					loadingListener.onStartLoading();
				else
					loadingListener.onStopLoading();
			}
		}
	}

	private void setIsBackgroundLoading(boolean isLoading) {
		synchronized (this) {
			flyingBackgroundCallback = isLoading ? getBackgroundCallback() : null;

			for (ListLoader.LoadingListener loadingListener : loadingListeners) {
				if (isLoading)
					loadingListener.onStartLoading();
				else
					loadingListener.onStopLoading();
			}
		}
	}

	public boolean isLoading() {
		// Only a foreground load counts; background refreshes are not reported here.
		return flyingCallback != null;
	}

	/**
	 * Cancels any pending request so its late result is ignored, empties the list and resets the
	 * page loader. A list change is signalled only if items were actually removed.
	 */
	public void reset() {
		synchronized (this) {
			if (flyingCallback != null) {
				flyingCallback.cancel();
				setIsLoading(false);
			}

			if (flyingBackgroundCallback != null) {
				flyingBackgroundCallback.cancel();
				setIsBackgroundLoading(false);
			}

			boolean hadItems = list.size() > 0;

			list.clear();
			listLoader.reset();

			if (hadItems)
				for (ListLoader.ListChangedListener listChangedListener : changedListeners)
					listChangedListener.onListChanged();
		}
	}

	/**
	 * Runs reset and loadMore under one hold of the lock, so no other thread can start a load in
	 * between. The lock is reentrant, so the nested synchronized blocks do not deadlock.
	 */
	public void refresh() {
		synchronized (this) {
			reset();
			loadMore();
		}
	}

	/**
	 * Skips if any request is pending. The background loader is reset before every head refresh.
	 * The new callback is stored before load for the same reason as in loadMore.
	 */
	public void refreshHead() {
		synchronized (this) {
			if (flyingCallback == null && flyingBackgroundCallback == null) {
				setIsBackgroundLoading(true);
				backgroundLoader.reset();
				backgroundLoader.load(listKey, flyingBackgroundCallback);
			}
		}
	}

	public void addErrorListener(ListLoader.ErrorListener errorListener) {
		errorListeners.add(errorListener);
	}

	public void removeErrorListener(ListLoader.ErrorListener errorListener) {
		errorListeners.remove(errorListener);
	}

	public void addLoadingListener(ListLoader.LoadingListener loadingListener) {
		loadingListeners.add(loadingListener);
	}

	public void removeLoadingListener(ListLoader.LoadingListener loadingListener) {
		loadingListeners.remove(loadingListener);
	}

	public void addListChangedListener(ListLoader.ListChangedListener onListChangedListener) {
		changedListeners.add(onListChangedListener);
	}

	public void removeOnListChangedListener(ListLoader.ListChangedListener onListChangedListener) {
		changedListeners.remove(onListChangedListener);
	}

	public void addListRefreshedListener(ListLoader.ListRefreshedListener onListRefreshedListener) {
		refreshedListeners.add(onListRefreshedListener);
	}

	public void removeOnListRefreshedListener(ListLoader.ListRefreshedListener onListRefreshedListener) {
		refreshedListeners.remove(onListRefreshedListener);
	}

	/**
	 * Empty hook run under the loader lock after a page is added or the list is replaced.
	 * Subclasses may override it.
	 */
	public void receivedNewData(LK key, List<T> newData) {
	}

	/**
	 * Empty hook run under the loader lock after either kind of load fails.
	 */
	protected void receivedError(LK key, Throwable error) {
	}

	/**
	 * Appends the page, clears the foreground flag, and then notifies change listeners only for a
	 * non-empty page. An empty page just ends loading.
	 */
	private void addNewData(LK key, List<T> newData) {
		synchronized (this) {
			list.addAll(newData);
			setIsLoading(false);

			if (newData.size() > 0)
				for (ListLoader.ListChangedListener listChangedListener : changedListeners)
					listChangedListener.onListChanged();

			receivedNewData(key, newData);
		}
	}
	
	/**
	 * Dealing with adding new background data to the list is different.
	 * - If the top item has changed, clear the list and propagate that change.
	 * - Otherwise no changes are needed.
	 */
	private void addNewBackgroundData(LK key, List<T> newData) {
		synchronized (this) {
			if (listComparator.hasHeadChanged(list, newData)) {
				list.clear();
				list.addAll(newData);
	
				for (ListLoader.ListChangedListener listChangedListener : changedListeners)
					listChangedListener.onListChanged();
	
				for (ListLoader.ListRefreshedListener listRefreshedListener : refreshedListeners)
					listRefreshedListener.onListRefreshed();
				
				// Don't forget to update the list loader to the latest key
				listLoader.reset();
				listLoader.setCurrentKey(key);

				receivedNewData(key, newData);
			}
			// Runs whether or not the head changed, so a refresh that finds nothing new still ends
			// and reports onStopLoading.
			setIsBackgroundLoading(false);
		}
	}

	/**
	 * The foreground flag is cleared before anyone is notified, so an error listener that calls
	 * loadMore can start a new request at once.
	 */
	private void processError(LK key, Throwable error) {
		synchronized (this) {
			setIsLoading(false);

			for (ErrorListener errorListener : errorListeners)
				errorListener.onError(error);

			receivedError(key, error);
		}
	}

	/**
	 * Same as processError but for a head refresh. Errors from both kinds of load reach the same
	 * error listeners and the same hook.
	 */
	private void processBackgroundError(LK key, Throwable error) {
		synchronized (this) {
			setIsBackgroundLoading(false);

			for (ErrorListener errorListener : errorListeners)
				errorListener.onError(error);

			receivedError(key, error);
		}
	}

	/**
	 * Builds a callback for one page load. The cancelled flag is checked while holding the loader
	 * lock, so a response racing with reset either lands before reset clears the list or is
	 * dropped.
	 */
	private AsyncDataLoader.Callback<LK, List<T>> getCallback() {
		return new AsyncDataLoader.Callback<LK, List<T>>() {

			private boolean cancelled = false;
			
			@Override
			public void onSuccess(LK key, List<T> data) {
				synchronized (AsyncListLoader.this) {
					if (!cancelled)
						addNewData(key, data);
				}
			}

			@Override
			public void onError(LK key, Throwable error) {
				synchronized (AsyncListLoader.this) {
					if (!cancelled)
						processError(key, error);
				}
			}

			@Override
			public void cancel() {
				cancelled = true;
			}
		};
	}

	/**
	 * Same as getCallback, but sends results to the head-refresh handlers.
	 */
	private AsyncDataLoader.Callback<LK, List<T>> getBackgroundCallback() {
		return new AsyncDataLoader.Callback<LK, List<T>>() {
			
			private boolean cancelled = false;

			@Override
			public void onSuccess(LK key, List<T> data) {
				synchronized (AsyncListLoader.this) {
					if (!cancelled)
						addNewBackgroundData(key, data);
				}
			}

			@Override
			public void onError(LK key, Throwable error) {
				synchronized (AsyncListLoader.this) {
					if (!cancelled)
						processBackgroundError(key, error);
				}
			}

			@Override
			public void cancel() {
				cancelled = true;
			}
		};
	}
}

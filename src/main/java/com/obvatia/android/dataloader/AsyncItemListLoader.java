/*
 * A list loader that can also fetch single items. Paging and head refresh come from the parent
 * class, while each item request goes straight to a separate item loader.
 */
package com.obvatia.android.dataloader;

import java.util.List;

public class AsyncItemListLoader<LK, IK, T> extends AsyncListLoader<LK, T> implements ItemListLoader<LK, IK, T> {

	private AsyncDataLoader<IK, T> itemLoader;
	
	public AsyncItemListLoader(LK listKey, AsyncDataLoader<LK, List<T>> listLoader, AsyncDataLoader<LK, List<T>> backgroundLoader, AsyncDataLoader<IK, T> itemLoader) {
		super(listKey, listLoader, backgroundLoader);
		this.itemLoader = itemLoader;
	}

	@Override
	public void loadItem(IK itemKey, AsyncDataLoader.Callback<IK, T> callback) {
		itemLoader.load(itemKey, callback);
	}

}

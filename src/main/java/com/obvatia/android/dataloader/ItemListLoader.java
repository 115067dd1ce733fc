/*
 * A list loader that can also fetch one item by its own key.
 */
package com.obvatia.android.dataloader;

public interface ItemListLoader<ListKey, ItemKey, Item> extends ListLoader<ListKey, Item> {
	public void loadItem(ItemKey key, AsyncDataLoader.Callback<ItemKey, Item> callback);
}

package com.obvatia.android.dataloader;

/**
 * Asks a list loader for its next page when the user scrolls near the end of the list.
 */
public class ListLoaderEndlessScrollListener extends LoadMoreScrollListener {
    private final ListLoader<?, ?> listLoader;

    public ListLoaderEndlessScrollListener(ListLoader<?, ?> listLoader, int threshold) {
        super(threshold);
        this.listLoader = listLoader;
    }

    @Override
    protected void loadMore() {
        if (!listLoader.isLoading())
            listLoader.loadMore();
    }
}

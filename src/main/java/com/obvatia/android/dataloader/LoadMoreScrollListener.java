/*
 * A RecyclerView scroll listener that asks for the next page when the last visible item comes
 * within threshold items of the end. It fires at most once per item count.
 */
package com.obvatia.android.dataloader;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

public abstract class LoadMoreScrollListener extends RecyclerView.OnScrollListener {

	private int threshold;
	private int lastTotal = -1;
	
	public LoadMoreScrollListener(int threshold) {
		this.threshold = threshold;
	}
	
	public void reset() {
		lastTotal = -1;
	}
	
	protected abstract void loadMore();

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx,
			int dy) {
		// Only StaggeredGridLayoutManager is supported, and any other layout manager makes this
		// cast fail.
		StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();

		int totalItemCount = layoutManager.getItemCount();
		
		// Load more if we have scrolled to the bottom
		int[] lastVisibleIndices = new int[layoutManager.getSpanCount()];
		layoutManager.findLastVisibleItemPositions(lastVisibleIndices);

		// Takes the highest position across all spans, because each span reports its own last
		// visible item.
		int lastVisibleIndex = lastVisibleIndices[0];
		for (int index : lastVisibleIndices)
			lastVisibleIndex = Math.max(lastVisibleIndex, index);
		int remainingItemsUntilBottom = totalItemCount - lastVisibleIndex;
		
		// The list has shrunk, so forget the last total
		if (lastTotal != -1 && totalItemCount < lastTotal)
			lastTotal = -1;
		
		// Example: with threshold 5, 50 items and last visible position 46, there are 4 remaining,
		// so loadMore runs and 50 is remembered. Further scrolls do nothing until the count
		// changes.
		if (!noNewData(totalItemCount) && remainingItemsUntilBottom <= threshold) {
			lastTotal = totalItemCount;
			loadMore();
		}
	}

	private boolean noNewData(int totalItemCount) {
		return lastTotal != -1 && lastTotal == totalItemCount;
	}
}

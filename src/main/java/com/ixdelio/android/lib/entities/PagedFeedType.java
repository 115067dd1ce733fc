/*
 * Pairs a feed with a page size and a page number so that one page of it can be requested. All
 * three values are fixed at construction.
 */
package com.ixdelio.android.lib.entities;

/**
 * One page of a feed. Page numbers start at 1.
 */
public class PagedFeedType {
    private final FeedType feedType;
    private final long pageSize;
    private final long pageNumber;

    public PagedFeedType(FeedType feedType, long pageSize, long pageNumber) {
        this.feedType = feedType;
        this.pageSize = pageSize;
        this.pageNumber = pageNumber;
    }

    public FeedType getFeedType() {
        return feedType;
    }

    public long getPageSize() {
        return pageSize;
    }

    public long getPageNumber() {
        return pageNumber;
    }
}

package com.belravel.photooftheday;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Pages on scroll: it asks for one page at a time and asks for the next only after the last one's
 * rows have arrived.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
    // The next page is asked for when the last visible row is this close to the end
    private int visibleThreshold = 5;
    // The page last asked for; the fragment loads page 0 itself
    private int currentPage = 0;
    // The item count when the pending page arrived
    private int previousTotalItemCount = 0;
    // True while a page is asked for and its rows have not come yet
    private boolean loading = true;
    private LinearLayoutManager layoutManager;

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();
        // Only a rise in the item count ends the wait. If the count stays the same, as when a page
        // comes back empty, loading stays true and no later page is asked for.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }
        // With 10 rows and the last visible at 9, 9 + 5 > 10 asks for page 1.
        if (!loading && layoutManager.findLastVisibleItemPosition() + visibleThreshold > totalItemCount) {
            currentPage++;
            loading = true;
            onLoadMore(currentPage, totalItemCount, view);
        }
    }

    // Loads the given page and appends its rows
    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}

/*
 * Runnable that adds one page of browse results to a BrowseActivity's list and refreshes its grid.
 * The request id is checked against the activity's load generation, so a page from an older load
 * is dropped and cannot mix into newer results.
 */
package app.ui;

import java.util.ArrayList;

import tv.dorsavik.iptv.BrowseActivity;

public final class BrowseResultsUpdater implements Runnable {
    public final BrowseActivity activity;
    public final int requestId;
    public final ArrayList items;
    public final boolean focusFirst;

    public BrowseResultsUpdater(BrowseActivity activity, int requestId, ArrayList items, boolean focusFirst) {
        this.activity = activity;
        this.requestId = requestId;
        this.items = items;
        this.focusFirst = focusFirst;
    }

    @Override
    public final void run() {
        BrowseActivity browse = this.activity;
        ArrayList queue = browse.items;
        // A stale generation or a closing activity returns before anything changes, so the loading
        // flag stays set for the newer request.
        if (this.requestId != browse.loadGeneration || browse.isFinishing() || browse.isDestroyed()) return;
        browse.loading = false;
        // More pages are expected only for a plain browse that returned exactly 60 items: 60
        // results set hasMore, 42 clear it, and favourites or history mode never page.
        browse.hasMore = !browse.favoritesOnly && !browse.historyMode && this.items.size() == 60;
        // The page is appended, so rows from earlier pages stay in place.
        queue.addAll(this.items);
        browse.adapter.notifyDataSetChanged();
        // Focus jumps to the first cell only when asked for, outside search mode, and only if the
        // list is not empty.
        if (this.focusFirst && !browse.searchMode && !queue.isEmpty()) {
            browse.grid.requestFocus();
            browse.grid.setSelection(0);
        }
    }
}

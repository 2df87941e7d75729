/*
 * Loads one page of library items and hands them, with the request id, to LibraryRenderer on the
 * UI thread. The saved category collects favorites of all three types, an active search uses the
 * query, and anything else queries by category and type; pages are 40 items.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.dorsavik.iptv.MobileActivity;

public final class LoadItemsTask implements Runnable {
    public final MobileActivity activity;
    public final String category;
    public final String query;
    public final int page;
    public final String type;
    public final boolean includeExtras;
    public final int requestId;
    public LoadItemsTask(MobileActivity activity, String category, String query, int page,
                         String type, boolean includeExtras, int requestId) {
        this.activity = activity;
        this.category = category;
        this.query = query;
        this.page = page;
        this.type = type;
        this.includeExtras = includeExtras;
        this.requestId = requestId;
    }
    @Override public void run() {
        ArrayList<MediaItem> items = new ArrayList<>();
        // Saved items ignore query and page, so every favorite comes back in one batch, vod first,
        // then series, then live.
        if (category.equals("saved")) {
            for (String itemType : new String[]{"vod", "series", "live"}) {
                items.addAll(LibraryUtils.getFavorites(activity, itemType)); }
        } else if (activity.searchActive) {
            items = LibraryUtils.searchItems(activity, query, 40, page);
        } else {
            items = LibraryUtils.queryItems(activity, category, type, query,
                    40, page);
        }
        List<MediaItem> extras = includeExtras
                ? LibraryUtils.getContinueWatching(activity, category)
                : Collections.emptyList();
        activity.runOnUiThread(new LibraryRenderer(activity, requestId, items, query,
                includeExtras, category, extras));
    }
}

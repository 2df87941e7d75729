/*
 * Loads one batch of browse results off the UI thread and hands it to the activity through a
 * BrowseResultsUpdater posted with runOnUiThread. The activity's flags pick the source, checked in
 * order: history mode reads the active profile's stored history, favorites-only reads favorites
 * for the current type, and otherwise a paged global search or a type-and-folder query runs. Slot
 * and append pass through unchanged so the updater knows where to put the items.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

import tv.dorsavik.iptv.BrowseActivity;

public final class BrowseLoadTask implements Runnable {
    public final BrowseActivity activity;

    public final String query;

    public final int page;

    /**
     * Neither slot nor append is read here; both only travel on to BrowseResultsUpdater.
     */
    public final int slot;

    public final boolean append;

    public BrowseLoadTask(BrowseActivity activity, String query, int page, int slot, boolean append) {
        this.activity = activity;
        this.query = query;
        this.page = page;
        this.slot = slot;
        this.append = append;
    }

    @Override
    public final void run() {
        String query = this.query;
        int page = this.page;
        // Only the two query paths use the page size and page; history and favorites return every
        // matching entry at once.
        int pageSize = 60;
        BrowseActivity activity = this.activity;
        if (activity.historyMode) {
            String type = activity.type;
            ArrayList<JSONObject> values = new ArrayList<>();
            for (Object object : PrefsHelper.getProfilePrefs(activity, "nabawy_history",
                    PrefsHelper.getActiveId(activity)).getAll().values())
                try {
                    // Each stored value is parsed from its string form, and entries that fail to
                    // parse are skipped without notice. Only entries whose "type" equals the
                    // activity's type are kept; a missing type reads as an empty string.
                    JSONObject value = new JSONObject(String.valueOf(object));
                    if (value.optString("type").equals(type))
                        values.add(value);
                } catch (Exception ignored) {
                }
            // The list is sorted by SortComparator mode 4 before conversion, so the items reach
            // the updater in that order.
            Collections.sort(values, new SortComparator(4));
            ArrayList<MediaItem> items = new ArrayList<>();
            for (JSONObject value : values)
                items.add(MediaItem.fromJson(value));
            activity.runOnUiThread(new app.ui.BrowseResultsUpdater(activity, slot, items, append));
            return;
        }
        if (activity.favoritesOnly) {
            ArrayList<MediaItem> items = LibraryUtils.getFavorites(activity, activity.type);
            activity.runOnUiThread(new app.ui.BrowseResultsUpdater(activity, slot, items, append));
            return;
        }
        // A global search ignores the activity's type and folder and passes only the query and
        // paging.
        ArrayList<MediaItem> items =
                activity.globalSearch ? LibraryUtils.searchItems(activity, query, pageSize, page)
                        : LibraryUtils.queryItems(activity, activity.type, activity.folder, query, pageSize, page);
        activity.runOnUiThread(new app.ui.BrowseResultsUpdater(activity, slot, items, append));
    }
}

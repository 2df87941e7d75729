/*
 * Rebuilds the activity's row container from one finished library load. Results whose request id
 * no longer matches the activity's generation, or that arrive while the activity is finishing, are
 * dropped. An empty result shows a message and a hint. Otherwise the optional hero and shelves
 * come first, then a poster grid, then Previous and More buttons when paging applies.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tv.dorsavik.iptv.MobileActivity;

public final class LibraryRenderer implements Runnable {
    public final MobileActivity activity;
    /**
     * Compared with activity.generation so that only the most recent load is drawn.
     */
    public final int requestId;
    public final ArrayList<MediaItem> items;
    public final String searchQuery;
    public final boolean showHeroRows;
    public final String category;
    public final List<MediaItem> continueItems;

    public LibraryRenderer(MobileActivity activity, int requestId,
                    ArrayList<MediaItem> items, String searchQuery,
                    boolean showHeroRows, String category,
                    List<MediaItem> continueItems) {
        this.activity = activity;
        this.requestId = requestId;
        this.items = items;
        this.searchQuery = searchQuery;
        this.showHeroRows = showHeroRows;
        this.category = category;
        this.continueItems = continueItems;
    }

    @Override
    public void run() {
        if (requestId != activity.generation || activity.isFinishing()) return;
        activity.rowContainer.removeAllViews();
        if (items.isEmpty()) {
            // While LibrarySync.running is set, the empty state reads as loading rather than as an
            // empty library.
            TextView empty = activity.createTitleView(21,
                    LibrarySync.running.get() ? "Loading library…" : "No titles yet");
            empty.setPadding(DisplayUtil.dpToPx(activity, 4f), DisplayUtil.dpToPx(activity, 32f), 0,
                    DisplayUtil.dpToPx(activity, 8f));
            activity.rowContainer.addView(empty);
            activity.rowContainer.addView(UiHelper.createTextView(activity,
                    searchQuery.isEmpty() ? "Add or refresh your provider in Settings."
                            : "Try another search.", 14, 0xffb5bbc4));
            return;
        }
        if (showHeroRows) {
            String kind = category.equals("series") ? "Series" : "Movies";
            FeaturedView hero = new FeaturedView(activity, items, kind, activity.typeface,
                    new PlayRequestConsumer(activity));
            // Hero height is 60% of the screen height in dp, clamped to between 380 and 500; a 700
            // dp screen gives 420 and a 1000 dp screen gives 500.
            activity.rowContainer.addView(hero, new LinearLayout.LayoutParams(-1,
                    DisplayUtil.dpToPx(activity, Math.min(500f,
                            Math.max(380f, activity.getResources().getConfiguration().screenHeightDp * .6f)))));
            // Continue watching uses the separate list, while Just added shows the loaded items
            // themselves.
            activity.addShelf(activity.rowContainer, "Continue watching", continueItems);
            activity.addShelf(activity.rowContainer, "Just added", items);
            TextView section = activity.createTitleView(17,
                    category.equals("series") ? "All series" : "All movies");
            section.setPadding(DisplayUtil.dpToPx(activity, 20f), DisplayUtil.dpToPx(activity, 20f),
                    DisplayUtil.dpToPx(activity, 20f), DisplayUtil.dpToPx(activity, 14f));
            activity.rowContainer.addView(section);
        }
        // One column per 112 dp of width, clamped to between 3 and 8: a 411 dp screen gives 3 and
        // a 960 dp screen gives 8.
        int columns = Math.max(3, Math.min(8, activity.getResources().getConfiguration().screenWidthDp / 112));
        for (int index = 0; index < items.size(); index += columns) {
            LinearLayout grid = new LinearLayout(activity);
            if (showHeroRows) {
                grid.setPadding(DisplayUtil.dpToPx(activity, 16f), 0,
                        DisplayUtil.dpToPx(activity, 16f), 0);
            }
            activity.rowContainer.addView(grid, new LinearLayout.LayoutParams(-1, -2));
            for (int column = 0; column < columns; column++) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1f);
                if (column > 0) params.leftMargin = DisplayUtil.dpToPx(activity, 8f);
                int position = index + column;
                // A short last row is filled with empty views so its cards keep the same width; 10
                // items in 4 columns end with 2 cards and 2 blanks.
                if (position < items.size()) {
                    MediaItem item = items.get(position);
                    // Card width subtracts 36 dp of side space and 8 dp for each gap, then splits
                    // the rest evenly, while the cells themselves share the row by weight.
                    int width = (activity.getResources().getDisplayMetrics().widthPixels
                            - DisplayUtil.dpToPx(activity, 36f + 8f * (columns - 1))) / columns;
                    grid.addView(activity.createPosterCard(item, width), params);
                } else grid.addView(new View(activity), params);
            }
            UiHelper.addSpacer(activity.rowContainer, 14);
        }
        if (!category.equals("saved")
                && (items.size() == 40 || activity.offset > 0)) {
            LinearLayout pager = new LinearLayout(activity);
            if (activity.offset > 0) {
                pager.addView(activity.createActionButton("Previous", new ActivityClickListener(activity, 12)),
                        new LinearLayout.LayoutParams(0, DisplayUtil.dpToPx(activity, 48f), 1f));
            }
            if (items.size() == 40) {
                pager.addView(activity.createActionButton("More titles", new ActivityClickListener(activity, 13)),
                        new LinearLayout.LayoutParams(0, DisplayUtil.dpToPx(activity, 48f), 1f));
            }
            activity.rowContainer.addView(pager);
        }
    }
}

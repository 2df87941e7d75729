/*
 * Loads live channel rows from the local library database and shows them in the tools screen's
 * list. The task runs in two steps selected by mode: mode 0 queries the database and stores the
 * rows in the activity's pendingItems, then posts a copy of itself with mode 1 through
 * runOnUiThread. Mode 1, or any other non-zero value, binds the adapter and listeners and then
 * shows either the first item's details or an empty-state message. Because mode 1 reads
 * pendingItems, it must run after mode 0 has stored them.
 */
package app.ui;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import tv.dorsavik.iptv.ToolsActivity;

public final class ChannelListTask implements Runnable {
    /**
     * Zero takes the query branch; every other value takes the list-binding branch.
     */
    public final int mode;
    public final ToolsActivity activity;
    public final ListView listView;

    public ChannelListTask(ToolsActivity toolsActivity, ListView listView, int n) {
        this.mode = n;
        this.activity = toolsActivity;
        this.listView = listView;
    }

    @Override
    public final void run() {
        ToolsActivity toolsActivity;
        int mode = this.mode;
        ListView listView = this.listView;
        toolsActivity = this.activity;
        switch (mode) {
            case 0: {
                boolean radio = toolsActivity.tool.equals("radio");
                // Radio is capped at 500 rows and every other tool at 1000; the cap becomes the
                // query's LIMIT argument.
                int limit = radio ? 500 : 1000;
                ArrayList<MediaItem> items = new ArrayList<MediaItem>();
                String tool = toolsActivity.tool;
                SQLiteDatabase database = LibraryUtils.openLibrary(toolsActivity);
                // When no database is returned, the query is skipped but the empty list is still
                // published, so mode 1 shows the empty state.
                if (database != null) {
                    String filter;
                    try {
                        // Databases with a user version below 2 are not queried, which also leaves
                        // the list empty.
                        if (database.getVersion() >= 2) {
                            // For example, the tool "catchup" gives the selection "type='live' AND
                            // archive=1" followed by the hidden-folder clause. Any tool other than
                            // radio or catchup excludes radio streams.
                            filter = radio ? "kind='radio_streams'" : (tool.equals("catchup") ? "archive=1" : "kind!='radio_streams'");
                            // The hidden-folder clause is appended with no separator, so its text
                            // is joined straight onto the filter.
                            String selection = "type='live' AND " + filter + LibraryUtils.hiddenFilterClause(toolsActivity, "live");
                            Cursor cursor = database.query("items", null, selection, null, null, null, "ordinal ASC", String.valueOf(limit));
                            try {
                                while (cursor.moveToNext()) {
                                    MediaItem item = LibraryUtils.readItem(cursor);
                                    items.add(item);
                                }
                            } catch (Throwable error) {
                                if (cursor != null) {
                                    try {
                                        cursor.close();
                                    } catch (Throwable closeError) {
                                        error.addSuppressed(closeError);
                                    }
                                }
                                throw error;
                            }
                            cursor.close();
                        }
                    } finally {
                        database.close();
                    }
                }
                // This must be assigned before mode 1 is posted, since mode 1 reads it and calls
                // get(0) on it.
                toolsActivity.pendingItems = items;
                toolsActivity.runOnUiThread(new ChannelListTask(toolsActivity, listView, 1));
                break;
            }
            default: {
                int initialMode = ToolsActivity.DEFAULT_STATE;
                // The adapter and both listeners are installed before the empty check, so they are
                // set even when there are no rows.
                listView.setAdapter(new MultiListAdapter(4, toolsActivity));
                ListItemClickListener listItemClickListener = new ListItemClickListener(3, toolsActivity);
                listView.setOnItemClickListener(listItemClickListener);
                SelectionListener selectionListener = new SelectionListener(6, toolsActivity);
                listView.setOnItemSelectedListener(selectionListener);
                boolean empty = toolsActivity.pendingItems.isEmpty();
                // With no rows, the detail panel is cleared and a title and message are shown,
                // worded for catch-up or for the general case. The list is not focused.
                if (empty) {
                    toolsActivity.detailPanel.removeAllViews();
                    String tool = toolsActivity.tool;
                    String title = tool.equals("catchup") ? "No catch-up channels" : "No channels available";
                    TextView titleView = UiHelper.createTextView(toolsActivity, title, 21, -854277);
                    toolsActivity.detailPanel.addView(titleView);
                    UiHelper.addSpacer(toolsActivity.detailPanel, 12);
                    String toolName = toolsActivity.tool;
                    String message = toolName.equals("catchup") ? "Your service has no channels with catch-up enabled." : "Refresh your library to load the channels supplied by your service.";
                    TextView messageView = UiHelper.createTextView(toolsActivity, message, 15, -4140577);
                    toolsActivity.detailPanel.addView(messageView);
                    break;
                }
                // Row 0 is selected and pendingItems.get(0) is shown, so the detail panel matches
                // the highlighted row.
                listView.requestFocus();
                listView.setSelection(0);
                MediaItem mediaItem = (MediaItem) toolsActivity.pendingItems.get(0);
                toolsActivity.showDetails(mediaItem);
            }
        }
    }
}

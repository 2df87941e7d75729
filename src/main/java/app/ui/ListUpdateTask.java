/*
 * The same class is posted twice for paged channel lists: a load run queries one page on a
 * background thread, then posts a new task that applies it on the UI thread. Mode 1 loads for the
 * home live panel and posts mode 2; the default branch loads for the player's channel drawer and
 * posts mode 3. When re-posting, the two ints swap places, so apply tasks always carry the request
 * generation in first and the page offset in second. Apply runs drop results whose generation no
 * longer matches the owner's counter, so a late page for an earlier request is never appended.
 * Mode 0 replaces a folder list outright.
 */
package app.ui;

import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.dorsavik.iptv.ChannelPanel;
import tv.dorsavik.iptv.HomeActivity;
import tv.dorsavik.iptv.LiveLayout;
import tv.dorsavik.iptv.PlayerActivity;
import tv.dorsavik.iptv.Translation;
import tv.dorsavik.iptv.ZivoraCatchup;

/**
 * Loads a page of live channels in the background (modes 1 and 4) and applies
 * loaded pages on the UI thread (modes 0, 2 and 3).
 */
public final class ListUpdateTask implements Runnable {
    /**
     * Also fixes the owner's type: FolderListView for 0, LiveTvLayout for 1 and 2, ChannelDrawer
     * for every other value.
     */
    public final int mode;
    public final Object owner;
    // Request generation when applying results, page offset when loading.
    public final int first;
    public final Object data;
    // Page offset (scroll offset for mode 0) when applying results, request generation when loading.
    public final int second;

    /**
     * Used for apply tasks; its argument order matches the calls loaders make when re-posting.
     */
    public ListUpdateTask(Object owner, int first, List data, int second, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.first = first;
        this.data = data;
        this.second = second;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        String emptyText = "No channels in this folder";
        // Serves as the loop counter in mode 0 and as the found position in mode 3, with 0 as the
        // fallback.
        int index = 0;
        int second = this.second;
        int first = this.first;
        boolean hasMore = true;
        Object data = this.data;
        Object owner = this.owner;
        switch (mode) {
            case 0:
                {
                    FolderListView listView = (FolderListView) owner;
                    ArrayList list = (ArrayList) data;
                    ArrayList items = listView.folders;
                    // A newer update has advanced updateCount, so this result is stale and
                    // ignored.
                    if (first == listView.updateCount) {
                        items.clear();
                        items.addAll(list);
                        listView.adapter.notifyDataSetChanged();
                        int selected = 0;
                        // The last folder whose id matches lastSelectedId is selected; with no
                        // match, the first row is.
                        for (; index < items.size(); index++) {
                            if (((LabelledValue) items.get(index)).id.equals(listView.lastSelectedId)) {
                                selected = index;
                            }
                        }
                        Context context = listView.getContext();
                        // The top offset is capped at 48 dp per row above the selection: row 3 at
                        // density 2 allows at most 288 px, so the saved offset is clipped to that.
                        listView.setSelectionFromTop(selected, Math.min(DisplayUtil.dpToPx(context, 48.0F) * selected, second));
                        if (listView.pendingFocus) {
                            listView.post(new DeferredCallRunnable(listView, 1));
                        }
                    }
                    return;
                }
            case 1:
                {
                    LiveTvLayout panel = (LiveTvLayout) owner;
                    String folder = (String) data;
                    HomeActivity activity = panel.activity;
                    String query = null;
                    int offset = this.first;
                    ArrayList list;
                    // Favorites and recent are not paged queries, so offset is ignored for them.
                    if ("__live_favorites__".equals(folder)) {
                        list = LibraryUtils.getFavorites(activity, "live");
                    } else if ("__live_recent__".equals(folder)) {
                        list = LiveHistory.load(activity);
                    } else {
                        // The prefix is 16 characters, so substring(16) leaves the query; an empty
                        // folder searches across folders.
                        if (folder.startsWith("__live_search__:")) {
                            query = folder.substring(16);
                            folder = "";
                        }
                        list = LibraryUtils.queryItems(activity, "live", folder, query, 60, offset);
                    }
                    // Filtering and sorting run here, off the UI thread, before the page is
                    // posted.
                    ZivoraCatchup.filterSpecial(panel.activity, list);
                    LiveLayout.sortSpecial(list, folder);
                    // The generation moves to first and the offset to second, as apply tasks
                    // expect.
                    panel.activity.runOnUiThread(new ListUpdateTask(panel, this.second, list, offset, 2));
                    return;
                }
            case 2:
                {
                    LiveTvLayout panel = (LiveTvLayout) owner;
                    ArrayList list = (ArrayList) data;
                    ListView channelList = panel.channelList;
                    TextView emptyView = panel.emptyMessage;
                    HomeActivity activity = panel.activity;
                    ArrayList channels = panel.favoriteList;
                    // Also dropped when the activity is finishing or the channel panel has been
                    // closed.
                    if (first == panel.generation && !activity.isFinishing() && panel.channelsOpen) {
                        panel.loading = false;
                        // A page shorter than 60 ends paging; a full last page of exactly 60 leads
                        // to one more request, whose empty result then ends it.
                        if (list.size() != 60) {
                            hasMore = false;
                        }
                        String folder = panel.currentFolder;
                        if ("__live_favorites__".equals(folder)) {
                            hasMore = false;
                            emptyText = "No favorite channels yet";
                        }
                        if ("__live_recent__".equals(folder)) {
                            hasMore = false;
                            emptyText = "No recently viewed channels yet";
                        }
                        // Search results use their own empty message, overriding the folder texts
                        // above.
                        String message = folder.startsWith("__live_search__:") ? "No matching channels" : emptyText;
                        panel.hasMore = hasMore;
                        // Pages are appended to the existing list, not replaced.
                        channels.addAll(list);
                        panel.channelAdapter.notifyDataSetChanged();
                        Translation.setText(emptyView, message);
                        // The empty message shows only when the whole list is still empty after
                        // appending.
                        emptyView.setVisibility(channels.isEmpty() ? 0 : 8);
                        if (panel.searchMode && channels.isEmpty()) {
                            panel.toolbarSearch.requestFocus();
                        }
                        // Focus handling runs only for the first page (offset 0), with channels
                        // present, focusOnLoad set and the overlay hidden. autoAll takes
                        // precedence over hoverPending, and each flag is cleared here so it acts
                        // once.
                        if (second == 0 && !channels.isEmpty() && panel.focusOnLoad && !activity.overlay.isShown()) {
                            if (panel.autoAll) {
                                panel.autoAll = false;
                                channelList.setSelection(0);
                                MediaItem item = (MediaItem) channels.get(0);
                                LivePreview preview = panel.preview;
                                preview.setChannel(item);
                                preview.setActive(true);
                                if (panel.restoreEpgCategory) {
                                    panel.restoreEpgCategory = false;
                                    channelList.requestFocus();
                                } else {
                                    panel.recent.requestFocus();
                                }
                            } else if (panel.hoverPending) {
                                panel.hoverPending = false;
                                channelList.setSelection(0);
                                MediaItem item = (MediaItem) channels.get(0);
                                LivePreview preview = panel.preview;
                                preview.setChannel(item);
                                preview.setActive(true);
                            } else {
                                channelList.requestFocusFromTouch();
                                channelList.setSelection(0);
                            }
                        }
                    }
                    return;
                }
            case 3:
                {
                    ChannelDrawer panel = (ChannelDrawer) owner;
                    List list = (List) data;
                    ListView listView = panel.channelList;
                    ArrayList channels = panel.channels;
                    if (first == panel.generation && panel.dialog.isShowing()) {
                        panel.loading = false;
                        // Paging stops on a short page; hasMore is still true at this point, so a
                        // full page of 60 keeps it enabled.
                        panel.canLoadMore = list.size() != 60 ? false : hasMore;
                        channels.addAll(list);
                        panel.adapter.notifyDataSetChanged();
                        Translation.setText(panel.emptyView, "No channels in this folder");
                        // On the first page, the selection moves to the channel whose id equals
                        // sourceId, or to row 0 if none does.
                        if (second == 0 && !channels.isEmpty()) {
                            listView.requestFocus();
                            for (int i = 0; i < channels.size(); i++) {
                                if (((MediaItem) channels.get(i)).itemId.equals(panel.sourceId)) {
                                    index = i;
                                    break;
                                }
                            }
                            listView.setSelection(index);
                            return;
                        }
                    }
                    return;
                }
            default:
                {
                    ChannelDrawer panel = (ChannelDrawer) owner;
                    String folder = (String) data;
                    int offset = this.first;
                    List list;
                    try {
                        PlayerActivity activity = panel.host;
                        // Favorites come from ChannelPanel; other folders are queried with an
                        // empty search string.
                        list = "__live_favorites__".equals(folder) ? ChannelPanel.favorites(activity, 60, offset)
                                : LibraryUtils.queryItems(activity, "live", folder, "", 60, offset);
                    } catch (Exception e) {
                        list = Collections.EMPTY_LIST;
                    }
                    panel.host.runOnUiThread(new ListUpdateTask(panel, this.second, list, offset, 3));
                    return;
                }
        }
    }

    /**
     * Used for load tasks: data is the folder key, first the page offset and second the request
     * generation.
     */
    public ListUpdateTask(Object owner, String data, int first, int second, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.data = data;
        this.first = first;
        this.second = second;
    }
}

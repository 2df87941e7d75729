/*
 * One item-click listener serves several lists: kind picks the behavior, and first and second are
 * cast per branch. Some branches hand the clicked item to a callback or action. Others change
 * stored state (hidden folders, the drawer's group) and then refresh or reload the list. One opens
 * the player.
 */
package app.ui;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.HashSet;

import tv.dorsavik.iptv.ChannelPanel;
import tv.dorsavik.iptv.FolderVisibilityActivity;
import tv.dorsavik.iptv.HomeActivity;
import tv.dorsavik.iptv.PlayerActivity;
import tv.dorsavik.iptv.Translation;

/**
 * Shared item click listener; {@code kind} selects which list the click belongs to.
 */
public final class ItemClickHandler implements AdapterView.OnItemClickListener {
    public final int kind;

    public final Object first;

    public final Object second;

    public ItemClickHandler(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        switch (kind) {
            case 0: {
                SeasonEpisodeDialog dialogState = (SeasonEpisodeDialog) first;ItemAction action = (ItemAction) second;
                final ArrayList<MediaItem> episodes = (ArrayList<MediaItem>) dialogState.currentEpisodes;
                // Kind 0 ignores positions outside the current episode list. It dismisses the
                // dialog before running the action with the selected season.
                if(position>=0&&position<episodes.size()){
                    MediaItem episode=episodes.get(position);
                    ((Dialog) dialogState.dialog).dismiss();
                    action.accept((String) dialogState.selectedSeason,episode);
                }
                break;
            }
            case 1: {
                FolderListView folderList = (FolderListView) first;ResultCallback callback = (ResultCallback) second;
                // Kind 1: while the list is being reordered, any click saves the order instead of
                // choosing a folder.
                if (folderList.reordering) {
                    folderList.saveOrder();
                }
                else {
                    callback.accept((LabelledValue) folderList.folders.get(position));
                }
                break;
            }
            case 2: {
                FolderVisibilityActivity activity = (FolderVisibilityActivity) first;MultiListAdapter adapter = (MultiListAdapter) second;
                LabelledValue entry = (LabelledValue) activity.entries.get(position);
                String type = activity.mediaType;
                String folderId = entry.id;
                // Kind 2 decides whether to hide or show from the activity's cached hidden set. It
                // writes the change into a fresh copy read by rawHidden, then re-reads the cache
                // and refreshes the adapter so the row redraws.
                boolean wasHidden = activity.hiddenCategories.contains(folderId);
                HashSet<String> hidden = LibraryUtils.rawHidden(activity, type);
                if (!wasHidden) hidden.add(folderId); else hidden.remove(folderId);
                PrefsHelper.getProfilePrefs(activity, "hidden_folders", PrefsHelper.getActiveId(activity)).edit().putStringSet(type, hidden).apply();
                
                // The change broadcast is limited to this app's own package, with
                // visibility_changed set.
                activity.sendBroadcast(new Intent("tv.nexa.offlinetest.LIBRARY_CHANGED").setPackage(activity.getPackageName()).putExtra("visibility_changed", true));
                activity.hiddenCategories = LibraryUtils.rawHidden(activity, activity.mediaType);
                adapter.notifyDataSetChanged();
                break;
            }
            case 3: {
                LiveTvLayout layout = (LiveTvLayout) first;HomeActivity home = (HomeActivity) second;
                // Kind 3 stops the preview and marks the layout as returning from the player
                // before opening the item.
                layout.preview.setActive(false);
                MediaItem item = (MediaItem) layout.favoriteList.get(position);
                ArrayList<MediaItem> playlist = null;
                String currentId = layout.currentFolder;
                // In the favorites, recent and search views, the visible list becomes the playlist
                // and the folder id is blanked. In a real folder, the playlist stays null and the
                // folder id is passed on.
                if ("__live_favorites__".equals(currentId) || "__live_recent__".equals(currentId)
                        || currentId.startsWith("__live_search__:")) { playlist = layout.favoriteList; currentId = ""; }
                layout.returningFromPlayer = true;
                PlayerActivity.openItemInFolder(home, item, playlist, currentId);
                break;
            }
            case 4: {
                ChannelDrawer drawer = (ChannelDrawer) first;CallbackAdapter callbackAdapter = (CallbackAdapter) second;
                // Kind 4 switches the player to the clicked channel within the drawer's selected
                // group, then records the selection through ChannelPanel.
                MediaItem channel = (MediaItem) drawer.channels.get(position);
                String group = drawer.selectedGroup;
                ((PlayerActivity) callbackAdapter.owner).switchItem(channel, group);
                ChannelPanel.selected(drawer, channel);
                break;
            }
            default: {
                ChannelDrawer drawer = (ChannelDrawer) first;Dialog dialog = (Dialog) second;
                // Position 0 selects all channels, 1 selects favorites, and any later position
                // selects filters[position - 2]. For example, position 3 picks filters[1].
                drawer.selectedGroup = position == 0 ? "" : position == 1 ? "__live_favorites__" : ((LabelledValue) drawer.filters.get(position - 2)).id;
                // A new generation drops pages still loading for the old group, and the list is
                // emptied before the first page of the new group is requested.
                drawer.generation++;
                // loadNextPage() starts a page only while more can load and none is loading.
                drawer.canLoadMore = true;
                drawer.loading = false;
                drawer.channels.clear();
                drawer.adapter.notifyDataSetChanged();
                Translation.setText(drawer.groupLabel, "Loading channels\u2026");
                drawer.updateGroupLabel();
                dialog.dismiss();
                drawer.loadNextPage();
            }
        }
    }
}

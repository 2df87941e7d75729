/*
 * One item-selection listener serves several screens: kind picks the target's type and the
 * reaction, and each branch casts target to that type, so kind and target must match. Browse
 * grids, folder lists and the live TV channel list record the new position and refresh their rows,
 * while other kinds only ask their target to refresh. onNothingSelected returns without doing
 * anything for every kind.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import tv.dorsavik.iptv.BrowseActivity;
import tv.dorsavik.iptv.ToolsActivity;

public final class SelectionListener implements android.widget.AdapterView.OnItemSelectedListener {
    public final int kind;
    public final Object target;

    public SelectionListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override public final void onItemSelected(AdapterView parent, View selectedView, int position, long id) {
        switch (this.kind) {

            case 1: ((SeasonEpisodeDialog) target).refreshVisibleItems(); return;

            case 0: {
                final BrowseActivity b = (BrowseActivity) target;
                final ArrayList<MediaItem> data = b.items;
                // The focus index is stored and refreshed before the bounds check, so even an
                // out-of-range position is recorded.
                b.focusedIndex = position;
                b.refreshFocus();
                if (position >= 0 && position < data.size()) {
                    // Announces the grid title together with the 1-based position; for example,
                    // position 0 is read as 1.
                    b.announceFocus(b.grid, b.getBrowseTitle() + "  ·  " + (position + 1));
                    final MediaItem item = data.get(position);
                    // Artwork is fetched for the focused item on every screen type except live.
                    if (!b.type.equals("live")) ArtworkCache.request(b, item.image, true, new FetchCallback(this, item, 0), new AlwaysTrueSupplier(), false, false);
                }
                return;
            }

            case 2: {
                final FolderListView c = (FolderListView) target;
                final ArrayList<LabelledValue> days = c.folders;
                c.refreshRowColors();
                // Remembers the id of the selected folder, but only for a position inside the
                // list.
                if (position >= 0 && position < days.size()) c.lastSelectedId = days.get(position).id;
                return;
            }

            case 3: ((FolderPicker) target).refreshSelection(); return;

            case 4: {
                LiveTvLayout layout = (LiveTvLayout) target;
                final ArrayList<MediaItem> favorites = layout.favoriteList;
                // Kind 4 always stores the position and refreshes the hearts, but switches the
                // preview only while the channel list is open.
                layout.selectedPosition = position;
                layout.updateRowHearts();
                if (layout.channelsOpen && position >= 0 && position < favorites.size()) {
                    layout.preview.setChannel(favorites.get(position));
                    layout.updatePreview();
                }
                return;
            }

            case 5: ((ChannelDrawer) target).updateChildFocus(); return;

            // Any kind outside 0 to 5 lands here and shows the details of the pending item at that
            // position.
            default: ((ToolsActivity) target).showDetails((MediaItem) ((ToolsActivity) target).pendingItems.get(position)); return;
        }
    }

    private final void ignoreBrowse(AdapterView parent) {  }

    private final void ignoreNavigation(AdapterView parent) {  }

    private final void ignoreCatchup(AdapterView parent) {  }

    private final void ignoreDismissable(AdapterView parent) {  }

    private final void ignoreLiveTv(AdapterView parent) {  }

    private final void ignoreRefreshable(AdapterView parent) {  }

    private final void ignoreTools(AdapterView parent) {  }

    @Override public final void onNothingSelected(AdapterView parent) {
        switch (this.kind) {

            case 1: return;

            case 0: return;

            case 2: return;

            case 3: return;

            case 4: return;

            case 5: return;

            default: return;
        }
    }
}
